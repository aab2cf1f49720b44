// Part of the simulated swipe sensor that stands in for the sensor SDK (see Fingerprint.java).
package com.validity.fingerprint;

public class EnrollCaptureStatus {
    public int badSwipes;
    public int imageQuality;
    public int totalSwipes;
    /** How much of the template is built, in percent. */
    public int templateResult;

    public EnrollCaptureStatus(int badSwipes, int imageQuality, int totalSwipes, int templateResult) {
        this.badSwipes = badSwipes;
        this.imageQuality = imageQuality;
        this.totalSwipes = totalSwipes;
        this.templateResult = templateResult;
    }
}
