// Part of the simulated swipe sensor that stands in for the sensor SDK (see Fingerprint.java).
package com.validity.fingerprint;

public class IdentifyResult {
    public String userId;
    public int fingerIndex;

    public IdentifyResult(String userId, int fingerIndex) {
        this.userId = userId;
        this.fingerIndex = fingerIndex;
    }
}
