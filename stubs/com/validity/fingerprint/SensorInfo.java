// Part of the simulated swipe sensor that stands in for the sensor SDK (see Fingerprint.java).
package com.validity.fingerprint;

public class SensorInfo {
    public String fwVersion;
    public String flexId;

    public SensorInfo(String fwVersion, String flexId) {
        this.fwVersion = fwVersion;
        this.flexId = flexId;
    }
}
