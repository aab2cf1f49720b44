/*
 * Static string helpers: shortening object descriptions for logs, converting between integer user
 * IDs and strings of the form "User_<id>" or "User_<id>_<name>", and hex-encoding byte arrays.
 * SUPPORT_MULTI_USER is a true constant, so the multi-user branches always run.
 */
package com.samsung.android.fingerprint.service.util;

public class ValueUtils {
    private static final String TAG = "ValueUtils";
    private static final boolean SUPPORT_MULTI_USER = true;
    private static final String USER_ID_PREFIX = "User_"; // "User_"+userId+"_"
    /**
     * Enroll-mode values 0, 1 and 2, where REENROLL and SECONDARY occupy separate bits.
     */
    public static final int CMD_ENROLL_MODE_DEFAULT = 0;
    public static final int CMD_ENROLL_MODE_REENROLL = 1;
    public static final int CMD_ENROLL_MODE_SECONDARY = 1 << 1;

    public static final int CMD_NOTIFY_ENROLL_BEGIN = 1;
    public static final int CMD_NOTIFY_ENROLL_END = 2;
    public static final int CMD_NOTIFY_AUTH_SESSION_BEGIN = 3;
    public static final int CMD_NOTIFY_AUTH_SESSION_END = 4;

    public static String simplifyObjectInfo(Object obj) {
        String objStr = null;

        if (obj == null) {
            objStr = "null";
        } else {
            objStr = obj.toString();

            // Keeps only what follows the last '.' and then the last '$'; for example
            // "a.b.Outer$Inner@1f" becomes "Inner@1f".
            int index = objStr.lastIndexOf('.');
            if (index >= 0 && index < objStr.length()) {
                objStr = objStr.substring(index + 1);
            }

            index = objStr.lastIndexOf('$');
            if (index >= 0 && index < objStr.length()) {
                objStr = objStr.substring(index + 1);
            }
        }
        return objStr;
    }

    public static String getOwnName(String userId) {

        String ownName = null;
        if (SUPPORT_MULTI_USER) {
            if (userId != null && userId.startsWith(USER_ID_PREFIX)
                    && userId.length() >= USER_ID_PREFIX.length()) {
                try {
                    // Limit 3 keeps any further underscores inside the name, so "User_0_my_name"
                    // yields "my_name", while "User_0" splits into two tokens and gives null.
                    String[] tokens = userId.split("_", 3);

                    if (tokens.length == 3) {
                        ownName = tokens[2];
                    }
                } catch (Exception e) {
                    FingerprintLog.e(TAG, "getUserId: failed ", e);
                }
            }
        }
        return ownName;
    }

    public static int getIntUserId(String userId) {
        int intUserId = -1;

        if (SUPPORT_MULTI_USER) {
            // "User_" alone is rejected; "User_10_x" gives 10, and a non-numeric id such as
            // "User_ab" fails parsing, is logged and returns -1.
            if (userId != null && userId.startsWith(USER_ID_PREFIX)
                    && userId.length() > USER_ID_PREFIX.length()) {
                try {
                    String[] tokens = userId.split("_", 3);
                    intUserId = Integer.parseInt(tokens[1]);
                } catch (Exception e) {
                    FingerprintLog.e(TAG, "getUserId: failed ", e);
                }
            }
        }

        return intUserId;
    }

    public static String getStringUserId(int intUserId) {
        return getStringUserId(intUserId, null);
    }

    /**
     * Inverse of the two parsers: -1 gives null, and a null or empty name gives "User_5" rather
     * than "User_5_".
     */
    public static String getStringUserId(int intUserId, String ownName) {
        String userId = null;
        if (SUPPORT_MULTI_USER) {
            if (intUserId != -1) {
                if (ownName != null && ownName.length() > 0) {
                    userId = USER_ID_PREFIX + intUserId + "_" + ownName;
                } else {
                    userId = USER_ID_PREFIX + intUserId;
                }
            }
        }
        FingerprintLog
                .d(TAG, "getUserId: userId=" + intUserId + ", ownName=" + ownName + ", stringUserId=" + userId);

        return userId;
    }

    public static String byteArrayToHex(byte[] byteArray) {

        if (byteArray == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(byteArray.length * 2);
        for (byte b : byteArray) {
            // Masking with 0xff stops sign extension, so byte -1 prints "ff" rather than a
            // negative value; each byte gives two lowercase digits, and an empty array gives "".
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }
}
