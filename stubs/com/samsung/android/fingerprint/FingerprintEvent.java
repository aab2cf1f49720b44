// Stand-in for the fingerprint client library's event class, written from the service's callers.
// Everything runs in one process here, so it is not parcelled.
package com.samsung.android.fingerprint;

import android.os.Bundle;

public class FingerprintEvent {
    public int eventId;
    public int eventResult;
    public int eventStatus;
    public Bundle eventData = new Bundle();

    public FingerprintEvent() {
    }

    public FingerprintEvent(int eventId) {
        this.eventId = eventId;
    }

    public int getImageQuality() {
        return eventData.getInt("imageQuality", 0);
    }

    public String getImageQualityFeedback() {
        return eventData.getString("imageQualityFeedback");
    }

    public String getEventIdName() {
        return nameOf(eventId, EVENT_IDS, EVENT_NAMES);
    }

    public String getEventResultName() {
        return eventResult == 0 ? "RESULT_SUCCESS(0)"
                : eventResult == -1 ? "RESULT_FAILED(-1)" : Integer.toString(eventResult);
    }

    public String getEventStatusName() {
        return nameOf(eventStatus, STATUSES, STATUS_NAMES);
    }

    // The ids and statuses the service sends, as its handlers and comments name them.
    private static final int[] EVENT_IDS = { 1, 2, 3, 4, 11, 12, 13, 14, 16, 1000, 1010, 1013, 10000 };
    private static final String[] EVENT_NAMES = { "ENROLL_READY", "ENROLL_STARTED", "ENROLL_STATUS",
            "ENROLL_FINISHED", "IDENTIFY_READY", "IDENTIFY_STARTED", "IDENTIFY_FINISHED", "IDENTIFY_STATUS",
            "COMMAND_COMPLETED", "NAVIGATION", "GESTURE", "SWIPE_SPEED", "BACKGROUND_NOTIFY" };
    private static final int[] STATUSES = { 0, 4, 7, 8, 11, 12, 13, 16, 20, 51, 100, 122 };
    private static final String[] STATUS_NAMES = { "STATUS_NONE", "STATUS_TIMEOUT", "STATUS_SENSOR_ERROR",
            "STATUS_USER_CANCELLED", "STATUS_NO_MATCH", "STATUS_BAD_QUALITY", "STATUS_TOUCH_OUTSIDE",
            "STATUS_FAILED", "STATUS_QUALITY_FAILED", "STATUS_LOCKED_OUT",
            "STATUS_ALTERNATIVE_PASSWORD", "STATUS_DATABASE_FAILURE" };

    private static String nameOf(int value, int[] values, String[] names) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return names[i] + "(" + value + ")";
            }
        }
        return Integer.toString(value);
    }
}
