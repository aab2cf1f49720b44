// Stand-in for the device's floating feature flags. This host sets none, so every flag is off.
package com.samsung.android.feature;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String feature) {
        return false;
    }
}
