// Stand-in for the device's carrier (CSC) feature flags. This host sets none, so every flag is off.
package com.sec.android.app;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String feature) {
        return false;
    }
}
