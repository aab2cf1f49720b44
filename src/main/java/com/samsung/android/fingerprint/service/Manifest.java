/*
 * Groups the fingerprint permission names as string constants under a nested permission class, so
 * code can refer to them as Manifest.permission.NAME instead of repeating the literal strings.
 */
package com.samsung.android.fingerprint.service;

public final class Manifest {
    public static final class permission {
        public static final String ENROLL_FINGERPRINT = "com.samsung.android.permission.ENROLL_FINGERPRINT";
        public static final String FINGERPRINT_PRIVILEGED = "com.samsung.android.permission.FINGERPRINT_PRIVILEGED";
        public static final String LAUNCH_FINGERPRINT_SERVICE = "com.samsung.android.permission.LAUNCH_FINGERPRINT_SERVICE";
        public static final String PAYLOAD_FINGERPRINT = "com.samsung.android.permission.PAYLOAD_FINGERPRINT";
        public static final String READ_PASSWORD_FINGERPRINT = "com.samsung.android.permission.READ_PASSWORD_FINGERPRINT";
        public static final String REQUEST_PROCESS_FIDO = "com.samsung.android.permission.REQUEST_PROCESS_FIDO";
        public static final String WRITE_PASSWORD_FINGERPRINT = "com.samsung.android.permission.WRITE_PASSWORD_FINGERPRINT";
    }
}
