// Part of the simulated swipe sensor that stands in for the sensor SDK (see Fingerprint.java).
package com.validity.fingerprint;

public class FingerprintBitmap {
    /** Image quality bit mask of the captured swipe, 0 for a good one. */
    public int quality;

    public FingerprintBitmap(int quality) {
        this.quality = quality;
    }
}
