// Part of the simulated swipe sensor that stands in for the sensor SDK (see Fingerprint.java).
package com.validity.fingerprint;

public class FingerprintEvent {
    public int eventId;
    public Object eventData;

    public FingerprintEvent(int eventId, Object eventData) {
        this.eventId = eventId;
        this.eventData = eventData;
    }
}
