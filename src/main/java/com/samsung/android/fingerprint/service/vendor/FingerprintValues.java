/*
 * Translates integer codes between the vendor fingerprint library and the service's generic
 * values, and renders vendor values as log text. Each table row is {generic, vendor}:
 * Validity2Generic searches column 1 and returns column 0, while Generic2Validity does the
 * reverse. Table lookups take the first matching row and fall back to a fixed default when none
 * matches. The name maps used for log text are built once, when Validity2Generic loads, by
 * reflecting over public fields of Fingerprint whose names start with given prefixes.
 */
package com.samsung.android.fingerprint.service.vendor;

import android.util.Log;
import android.util.SparseArray;

import com.samsung.android.fingerprint.service.util.FingerprintLog;
import com.samsung.android.fingerprint.service.util.ValueUtils;
import com.validity.fingerprint.EnrollCaptureStatus;
import com.validity.fingerprint.Fingerprint;
import com.validity.fingerprint.FingerprintBitmap;
import com.validity.fingerprint.IdentifyResult;
import com.validity.fingerprint.VcsInt;

import java.lang.reflect.Field;

public class FingerprintValues {
    private static final String TAG = "FingerprintValues";
    /**
     * Switches the "Finger_<n>" appData form in Generic2Validity.getAppData on or off.
     */
    private static final boolean VALIDITY_SUPPORT_APPDATA = false;
    private static final String FINGER_INDEX_PREFIX = "Finger_";

    /**
     * Finger indices are identical in both columns for 1 to 20. getFingerMask shifts by both
     * columns, so every value must stay between 0 and 31.
     */
    private static final int[][] FINGER_INDEX_MAP = {
            { 1, 1 },
            { 2, 2 },
            { 3, 3 },
            { 4, 4 },
            { 5, 5 },
            { 6, 6 },
            { 7, 7 },
            { 8, 8 },
            { 9, 9 },
            { 10, 10 },
            { 11, 11 },
            { 12, 12 },
            { 13, 13 },
            { 14, 14 },
            { 15, 15 },
            { 16, 16 },
            { 17, 17 },
            { 18, 18 },
            { 19, 19 },
            { 20, 20 },
    };

    /**
     * Searched on column 1 in order, so the first match wins and several vendor codes share one
     * generic code. For example, 360, 19 and 534 all give 7, and -1 gives 16 from the first row.
     */
    private static final int[][] FINGER_STATUS_MAP = {
            { 16,  -1  },
            { 4,   -1  },
            { 0,   0   },
            { 1,   88  },
            { 16,  65  },
            { 12,  515 },
            { 7,   360 },
            { 7,   19  },
            { 7,   534 },
            { 8,   361 },
            { 16,  306 },
            { 11,  363 },
            { 11,  362 },
            { 12,  308 },
            { 12,  304 },
            { 12,  601 },
            { 51,  510 },
            { 122, 91  }
    };

    /**
     * getImageQuality treats column 1 as a bit mask and returns column 0 of the first row that
     * shares any bit with the input, so row order decides priority when several flags are set. An
     * input of 8|1 hits {3, 8} before {8192, 1} and yields 3, while 1 alone yields 8192.
     */
    private static final int[][] FINGER_IMAGE_QUALITY_MAP = {
            { 0, 0 },
            { 512, 512 },
            { 3, 8 },
            { 131072, 131072 },
            { 262144, 262144 },
            { 32768, 32768 },
            { 2, 2 },
            { 16777216, 16777216 },
            { 4, 4 },
            { 16, 16 },
            { 4096, 4096 },
            { 8192, 33554432 },
            { 8192, 65536 },
            { 8192, 524288 },
            { 8192, 1 },
            { 8192, 8192 },
            { 8192, 1048576 },
            { 8192, 2097152 },
            { 8192, 4194304 },
            { 8192, 134217728 },
            { 8192, 268435456 },
            { 8192, 536870912 },
            { 8192, 1073741824 },
            { 8192, 1024 },
    };

    /**
     * Only a vendor result of 0 maps, to 0; getResult turns anything else into -1.
     */
    private static final int[][] FINGER_RESULT_VALUE_MAP = {
            { 0, 0 }
    };

    /**
     * Directions 0, 1, 3, 4 and 5 pass through unchanged; getSwipeDirection returns -1 for any
     * other value, including 2.
     */
    private static final int[][] FINGER_SWIPE_DIRECTION_MAP = {
            { 0, 0 },
            { 1, 1 },
            { 3, 3 },
            { 4, 4 },
            { 5, 5 },
    };

    /**
     * Generic levels 0 to 3 pass through; getSecurityLevel falls back to 1 for anything else.
     */
    private static final int[][] FINGER_SECURITY_LEVEL_MAP = {
            { 0, 0 },
            { 1, 1 },
            { 2, 2 },
            { 3, 3 }
    };


    public static class Validity2Generic {

        /**
         * Each map goes from a constant's int value to its field name and is filled once in the
         * static block. SparseArray.put overwrites, so if two matching constants share a value,
         * the one read later from getFields is kept.
         */
        private static SparseArray<String> sImageQualityNameMap = new SparseArray<String>();
        private static SparseArray<String> sEventIdNameMap      = new SparseArray<String>();
        private static SparseArray<String> sSensorStatusNameMap = new SparseArray<String>();
        private static SparseArray<String> sNotifyNameMap       = new SparseArray<String>();

        static {
            buildNameMap(sImageQualityNameMap, Fingerprint.class, "VCS_IMAGE_QUALITY_");
            buildNameMap(sEventIdNameMap,      Fingerprint.class, "VCS_EVT_");
            buildNameMap(sSensorStatusNameMap, Fingerprint.class, "VCS_SENSOR_STATUS_");
            // Matching is by prefix, so passing a full constant name adds that one constant, plus
            // any whose names extend it, to the sensor status map.
            buildNameMap(sSensorStatusNameMap, Fingerprint.class, "VCS_RESULT_SERVICE_NOT_RUNNING");
            buildNameMap(sNotifyNameMap,       Fingerprint.class, "VCS_NOTIFY_");
        }

        /**
         * Reads each matching field with getInt(null), so matching fields must be static and
         * int-compatible. Only IllegalAccessException is caught; it is logged and that field is
         * skipped.
         */
        private static void buildNameMap(SparseArray<String> map, Class<?> cls, String nameStartWith) {
            Field[] fields = cls.getFields();
            for (Field f : fields) {
                String name = f.getName();
                if (name.startsWith(nameStartWith)) {
                    try {
                        int value = f.getInt(null);
                        map.put(value, name);
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "buildNameMap: failed ", e);
                    }
                }
            }
        }

        public static String getSensorStatusName(int validitySensorStatus) {
            return sSensorStatusNameMap.get(validitySensorStatus);
        }

        /**
         * Splits a bit set into the names of its set bits, tested from bit 0 to bit 31 and joined
         * with "|". Set bits with no named constant are ignored. If none is named, including input
         * 0, it returns the full name stored for value 0, or null.
         */
        public static String getImageQualityName(int validityImageQuality) {
            String names = null;
            for (int i = 0; i < 32; i++) {
                int b = 1 << i;
                boolean isNotZero = (validityImageQuality & b) != 0;
                if (isNotZero) {
                    String name = sImageQualityNameMap.get(b);
                    if (name != null) {
                        // strip the "VCS_IMAGE_QUALITY_" prefix
                        name = name.substring(18);
                        if (names == null) {
                            names = name;
                        } else {
                            names += "|" + name;
                        }
                    }
                }
            }
            return (names == null) ? sImageQualityNameMap.get(0) : names;
        }

        /**
         * Reverse lookup on column 1; an index absent from FINGER_INDEX_MAP returns 0.
         */
        public static int getFingerIndex(int validityFingerIndex) {
            for (int[] entry : FINGER_INDEX_MAP) {
                if (entry[1] == validityFingerIndex) {
                    return entry[0];
                }
            }
            return 0;
        }

        /**
         * Parses the text after "Finger_", so "Finger_3" gives 3. A null value, another prefix or
         * a non-numeric suffix gives 0, and the last case also logs the parse error.
         */
        public static int getFingerIndexFromAppData(String appData) {
            try {
                if (appData != null &&  appData.startsWith(FINGER_INDEX_PREFIX)) {
                    return Integer.parseInt(appData.substring(FINGER_INDEX_PREFIX.length()));
                }
            } catch (Exception e) {
                Log.e(TAG, "getFingerIndexFromAppData: failed ", e);
            }
            return 0;
        }

        /**
         * Shifts bind tighter than &, so each row tests bit entry[1] of the input and sets bit
         * entry[0] of the result. With the identity table only bits 1 to 20 survive: 6 stays 6,
         * but 1 (bit 0) becomes 0.
         */
        public static int getFingerMask(int validityFingerMask) {
            int ret = 0;
            for (int[] entry : FINGER_INDEX_MAP) {
                if ((1 << entry[1] & validityFingerMask) != 0) {
                    ret |= (1 << entry[0]);
                }
            }
            return ret;
        }

        public static int getStatus(int validityStatus) {
            for (int[] entry : FINGER_STATUS_MAP) {
                if (validityStatus == entry[1])
                    return entry[0];
            }
            // Vendor codes missing from FINGER_STATUS_MAP map to 16.
            return 16;
        }

        public static int getImageQuality(int validityImageQuality) {
            for (int[] entry : FINGER_IMAGE_QUALITY_MAP) {
                if ( (entry[1] & validityImageQuality) != 0) {
                    return entry[0];
                }
            }
            return 0;
        }

        public static int getResult(int vcsResult) {
            for (int[] entry : FINGER_RESULT_VALUE_MAP) {
                if (vcsResult == entry[1])
                    return entry[0];
            }
            return -1;
        }

        public static int getSwipeDirection(int vcsDirection) {
            for (int[] entry : FINGER_SWIPE_DIRECTION_MAP) {
                if (vcsDirection == entry[1])
                    return entry[0];
            }
            return -1;
        }

        public static String eventIdToString(int eventId) {
            // With debug logging off, only the number is returned. With it on, a known id reads as
            // its constant name followed by the id in brackets, and an unknown one as the bare
            // number.
            if (!FingerprintLog.DEBUG) {
                return Integer.toString(eventId);
            }
            String name = sEventIdNameMap.get(eventId);
            return (name == null) ? Integer.toString(eventId) : name + "(" + eventId + ")";
        }

        /**
         * Formats an event payload for logging, testing the known payload types first and only
         * then the event id. A null payload gives null, and with debug off each form shrinks to
         * short keys such as "bs", "iq", "i", "v" and "q".
         */
        public static String objectToString(int eventId, Object result) {
            if (result == null) {
                return null;
            } else {
                if (result instanceof EnrollCaptureStatus) {
                    EnrollCaptureStatus ecs = (EnrollCaptureStatus)result;
                    StringBuilder sb = new StringBuilder();
                    if (FingerprintLog.DEBUG) {
                        sb.append("EnrollCaptureStatus{ badSwipes=");
                        sb.append(ecs.badSwipes);
                        sb.append(", imageQuality=");
                        sb.append(getImageQualityName(ecs.imageQuality));
                        sb.append(" }");
                    } else {
                        sb.append("E bs=");
                        sb.append(ecs.badSwipes);
                        sb.append(", iq=");
                        sb.append(ecs.imageQuality);
                    }
                    return sb.toString();
                } else if (result instanceof IdentifyResult) {
                    IdentifyResult obj = (IdentifyResult)result;
                    StringBuilder sb = new StringBuilder();
                    if (FingerprintLog.DEBUG) {
                        sb.append("IdentifyResult{ userId=");
                        sb.append(obj.userId);
                        sb.append(", fingerIndex=");
                        sb.append(obj.fingerIndex);
                        sb.append(" }");
                    } else {
                        sb.append("i=");
                        sb.append(obj.fingerIndex);
                    }
                    return sb.toString();
                } else if (result instanceof VcsInt) {
                    VcsInt obj = (VcsInt)result;
                    return FingerprintLog.DEBUG ? "VcsInt{ " + obj.num + " }" : "v=" + obj.num;
                } else if (result instanceof FingerprintBitmap) {
                    FingerprintBitmap obj = (FingerprintBitmap)result;
                    return FingerprintLog.DEBUG
                            ? "{ quality=" + getImageQualityName(obj.quality) + " }"
                            : "q=" + obj.quality;
                } else if (eventId == 45) {
                    // For event 45 the payload must be an Integer holding image quality bits. Any
                    // other type that missed the checks above throws ClassCastException here.
                    Integer obj = (Integer) result;
                    return FingerprintLog.DEBUG
                            ? "{ quality=" + getImageQualityName(obj) + " }" : "q=" + obj;
                } else {
                    return result.toString();
                }

            }
        }

        /**
         * Returns null for a value with no VCS_NOTIFY_ constant.
         */
        public static String getNotifyName(int notify) {
            return sNotifyNameMap.get(notify);
        }
    }

    public static class Generic2Validity {
        public static int getFingerIndex(int genericFingerIndex) {
            for (int[] entry : FINGER_INDEX_MAP) {
                if (entry[0] == genericFingerIndex)
                    return entry[1];
            }
            return 0;
        }

        public static String getAppData(int genericFingerIndex) {
            // Produces the form getFingerIndexFromAppData reads back only when the flag is true;
            // otherwise it returns an empty string.
            return VALIDITY_SUPPORT_APPDATA ? ( FINGER_INDEX_PREFIX + genericFingerIndex) : "";
        }

        public static int getSecurityLevel(int genericLevel) {
            for (int[] entry : FINGER_SECURITY_LEVEL_MAP) {
                if (entry[0] == genericLevel) {
                    return entry[1];
                }
            }
            return 1;
        }

        /**
         * Re-enroll maps to 2 and secondary to 3. The default mode and any unlisted mode both map
         * to 1.
         */
        public static int getEnrollMode(int genericEnrollMode) {
            switch(genericEnrollMode) {
                case ValueUtils.CMD_ENROLL_MODE_REENROLL: return 2;
                case ValueUtils.CMD_ENROLL_MODE_SECONDARY: return 3;
                case ValueUtils.CMD_ENROLL_MODE_DEFAULT: return 1;
            }
            return 1;
        }

        /**
         * Only the enroll and auth-session begin/end commands map, to 3 through 6; any other
         * command gives 0.
         */
        public static int getNotifyType(int genericNotifyType) {
            int notifyType = 0;
            switch (genericNotifyType) {
                case ValueUtils.CMD_NOTIFY_ENROLL_BEGIN:
                    notifyType = 3;
                    break;
                case ValueUtils.CMD_NOTIFY_ENROLL_END:
                    notifyType = 4;
                    break;
                case ValueUtils.CMD_NOTIFY_AUTH_SESSION_BEGIN:
                    notifyType = 5;
                    break;
                case ValueUtils.CMD_NOTIFY_AUTH_SESSION_END:
                    notifyType = 6;
                    break;
            }
            return notifyType;
        }
    }
}
