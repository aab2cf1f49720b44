/*
 * Defines a prototype-and-clone command object: a subclass is built once with a name and a parse
 * spec, and create() clones it and copies positional call arguments into its public fields by
 * reflection. The caller then attaches a record with setClientRecord and runs execute(), which
 * logs the argument values and calls the subclass's doCommand(). The command reports back through
 * the deliver methods and notifyCommandCompleted(), all of which go to the attached record, so the
 * record must be set first. Without a record, plain events are dropped with a warning and
 * completion only sets the flag.
 */
package com.samsung.android.fingerprint.service;

import android.os.Bundle;
import android.util.SparseArray;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.service.util.FingerprintLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FingerprintLibraryCommand implements Cloneable {
    private static final String TAG = "FingerprintLibraryCommand";

    /**
     * Matches one parse entry such as 0=password: the leading digits give the argument index, and
     * the rest names the field.
     */
    private static final Pattern ARG_PATTERN = Pattern.compile("([0-9]*)=(.*)");
    private static final String PARSEINFO_DELIMETER = ":";

    public static final int COMMAND_TYPE_SYNCHRONOUS = 0;
    public static final int COMMAND_TYPE_ASYNCHRONOUS = 1;
    public static final int COMMAND_TYPE_IMMEDIATE = 2;    // command should be executed immediately.

    /**
     * Set once by notifyCommandCompleted; a clone starts with the prototype's value, since
     * Object.clone copies fields as they are.
     */
    protected boolean mCompleted = false;
    public String commandName;
    private int mCommandType;

    /**
     * Maps argument index to public field name and is shared by the prototype and its clones. It
     * is null when no parse spec was given, which makes create() skip field assignment and makes
     * the dump print "called.".
     */
    private final SparseArray<String> mParseInfo;
    /**
     * Receives every event and the completion call; the deliver methods never read the separate
     * public clientRecord field.
     */
    private FingerprintClientRecord mRecord;
    public FingerprintClientRecord clientRecord;
    public String newPassword;
    public String password;
    public String permissionName;
    public String appName;
    public int fingerIndex;
    public int notifyCondition;
    public byte[] inputByteData;
    public String stringUserId;
    public int userId;
    public int enrollMode;

    public static class Names {
        public static final String VERIFY_PASSWORD = "verifyPassword";
        public static final String SET_PASSWORD = "setPassword";

        public static final String PROTECT = "protect";
        public static final String UNPROTECT = "unProtect";

        public static final String REMOVE_ENROLLED_PERMISSION = "removeEnrolledPermission";
        public static final String REMOVE_ENROLLED_PERMISSIONS = "removeEnrolledPermissions";
        public static final String IS_ENROLLED_PERMISSION = "isEnrolledPermission";
        public static final String GET_ENROLLED_PERMISSIONS = "getEnrolledPermissions";

        public static final String IDENTIFY = "identify";
        public static final String ENROLL = "enroll";
        public static final String NOTIFY = "notify";

        public static final String ADD_PERMISSION = "addPermission";

        public static final String REMOVE_ENROLLED_FINGER = "removeEnrolledFinger";
        public static final String GET_ENROLLED_FINGERS = "getEnrolledFingers";
        public static final String GET_ENROLLED_USERS = "getEnrolledUsers";
        public static final String REMOVE_ALL_ENROLLED_FINGERS = "removeAllEnrolledFingers";

        public static final String CANCEL = "cancel";

        public static final String GET_SENSOR_INFO = "getSensorInfo";

        public static final String CLEANUP = "cleanUp";

        public static final String GET_FINGERPRINT_IDS = "getFingerprintIds";

        public static final String LOCK = "lock";

        public static final String GET_FINGERPRINT_ID_BY_FINGER = "getFingerprintIdByFinger";

        public static final String PROCESS_FIDO = "processFIDO";

        public static final String GET_ENROLL_REPEAT_COUNT = "getEnrollRepeatCount";
    }

    public FingerprintLibraryCommand(String name, String parseInfo) {
        this(name, parseInfo, COMMAND_TYPE_SYNCHRONOUS);
    }

    /**
     * Splits the spec on ':' and keeps each entry that matches ARG_PATTERN. For example,
     * "0=password:2=fingerIndex" yields {0→password, 2→fingerIndex}, while an entry without '=' is
     * logged and skipped.
     */
    public FingerprintLibraryCommand(String name, String parseInfo, int commandType) {
        this.commandName = name;

        mCommandType = commandType;

        SparseArray<String> parseInfoMap = null;
        if (null != parseInfo) {
            String[] args = parseInfo.split(PARSEINFO_DELIMETER);
            parseInfoMap = new SparseArray<String>();
            for (String arg : args) {
                Matcher m = ARG_PATTERN.matcher(arg);
                if (m.matches() && m.groupCount() == 2) {
                    // A later entry with the same index replaces the earlier one in the
                    // SparseArray.
                    int index = Integer.parseInt(m.group(1));
                    String varName = m.group(2);
                    parseInfoMap.put(index, varName);
                } else {
                    FingerprintLog.w(TAG, "parseInfo cannot be parsed: " + arg);
                }
            }
        }
        mParseInfo = parseInfoMap;
    }

    public int getCommandType() {
        return mCommandType;
    }

    public void setClientRecord(FingerprintClientRecord clientRecord) {
        mRecord = clientRecord;
    }

    public void deliverEventToClient(int eventID) {
        deliverEventToClient(eventID, 0);
    }

    public void deliverEventToClient(int eventID, int status) {
        deliverEventToClient(eventID, status, 0);
    }

    public void deliverEventToClient(int eventID, int status, int imageQuality) {
        deliverEventToClient(eventID, status, imageQuality, null);
    }

    /**
     * Status goes into eventResult and imageQuality into eventStatus; the shorter overloads pass
     * 0, 0 and null. The bundle's entries are copied into the event's own data.
     */
    public void deliverEventToClient(int eventID, int status, int imageQuality, Bundle data) {
        FingerprintEvent e = new FingerprintEvent(eventID);
        e.eventResult = status;
        e.eventStatus = imageQuality;
        if (data != null) {
            e.eventData.putAll(data);
        }
        deliverEventToClient(e);
    }

    public void deliverEventToClient(FingerprintEvent e) {
        if (mRecord == null) {
            FingerprintLog.w(TAG, "deliverEventToClient: drop appName=" + appName
                    + ", eventId=" + e.getEventIdName()
                    + " eventResult=" + e.getEventResultName() + " eventStatus=" + e.getEventStatusName() );
        } else {
            mRecord.onEvent(this, e);
        }
    }

    public void deliverExtraEventToClient(int eventID) {
        if(isExtraEventDemanded()) {
            deliverEventToClient(eventID);
        }
    }

    /**
     * Sent only when the record asks for extra events. The value travels in the bundle under the
     * key "direction", with a fixed event id and zero status and quality.
     */
    public void deliverNavigationEventToClient(int navigationData) {
        if(isExtraEventDemanded()) {
            Bundle param = new Bundle();
            param.putInt("direction", navigationData);
            deliverEventToClient(1000, 0, 0, param);
        }
    }

    public void deliverSwipeSpeedEventToClient(int swipeSpeedData) {
        if(isExtraEventDemanded()) {
            Bundle param = new Bundle();
            param.putInt("swipeSpeed", swipeSpeedData);
            deliverEventToClient(1013, 0, 0, param);
        }
    }

    /**
     * Forwards only while a record exists and reports itself as background; otherwise the event is
     * ignored without the drop warning.
     */
    public void deliverEventToBackgroundClient(FingerprintEvent e) {
        if(mRecord != null && mRecord.isBackground()) {
            deliverEventToClient(e);
        }
    }

    public void deliverExtraEventToClient(FingerprintEvent e) {
        if(isExtraEventDemanded()) {
            deliverEventToClient(e);
        }
    }

    /**
     * False whenever no record is attached.
     */
    public boolean isExtraEventDemanded() {
        if (mRecord != null && mRecord.isExtraEventDemanded()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean doesUseDefaultTimeoutPolicy() {
        if (mRecord != null && mRecord.doesUseDefaultTimeoutPolicy()) {
            return true;
        } else {
            return false;
        }
    }

    public int getSecurityLevel() {
        return (mRecord != null) ? mRecord.getSecurityLevel() : 0;
    }

    /**
     * Completion is reported at most once: a second call only logs, so a cancel path and a normal
     * finish may both call this without the record being notified twice.
     */
    public void notifyCommandCompleted() {
        if (mCompleted) {
            FingerprintLog.w(TAG, "notifyCommandCompleted: command [" + commandName + "] was already completed.");
        } else {
            mCompleted = true;
            
            if(mRecord != null) {
                mRecord.onCommandCompleted(this);                
            }
        }
    }

    /**
     * Joins with commas and no spaces: [a, b] gives "a,b", and both a null list and an empty list
     * give "".
     */
    public String convertToPermissionList(final List<String> permissions) {
        String ret;
        if (null == permissions) {
            ret = "";
        } else {
            StringBuilder joined = new StringBuilder();
            boolean first = true;
            for (String permission : permissions) {
                if (!first) {
                    joined.append(',');
                } else {
                    first = false;
                }
                joined.append(permission);
            }
            ret = joined.toString();
        }
        return ret;
    }

    /**
     * Returns the list element equal to the target, or null when the target is null or absent. The
     * list must be non-null whenever the target is non-null, because it is iterated without a
     * check.
     */
    public String findMatchedPermission(final List<String> permissions, String targetPermission) {
        String ret = null;
        if (targetPermission != null) {
            for (String permission : permissions) {
                if (targetPermission.equals(permission)) {
                    ret = permission;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Built from this class's public fields only, so public fields declared in subclasses cannot
     * be named in a parse spec.
     */
    private static Map<String, Field> sFieldsMap;

    static {
        sFieldsMap = new HashMap<String, Field>();
        Field[] fields = FingerprintLibraryCommand.class.getFields();
        for(Field f : fields) {
            sFieldsMap.put(f.getName(), f);
        }
    }

    /**
     * Writes arguments[index] into the field named for each index, so arguments must be longer
     * than the largest index or the array access throws. For example, with {0→password,
     * 2→fingerIndex} and arguments ("pw", null, 3), the clone gets password="pw" and
     * fingerIndex=3, unboxed by Field.set.
     */
    public final FingerprintLibraryCommand create(Object[] arguments) {
        FingerprintLibraryCommand ret = null;

        try {
            ret = (FingerprintLibraryCommand)clone();
        } catch (CloneNotSupportedException e) {
            FingerprintLog.e(TAG, "create: cannot clone: " + e);
        }

        if (ret != null && null != mParseInfo) {
            int N = mParseInfo.size();
            for (int i = 0; i < N; ++i) {
                final int argIndex = mParseInfo.keyAt(i);
                final String varName = mParseInfo.valueAt(i);
                // setFieldValue returns false both for a name absent from the field map and for a
                // value Field.set rejects, such as a String for an int field. In either case the
                // field keeps the prototype's value.
                if (!setFieldValue(varName, ret, arguments[argIndex])) {
                    FingerprintLog.w(TAG, "unknown varName was used: " + varName);
                }
            }
        }

        return ret;
    }

    private static boolean setFieldValue(String varName, Object object, Object value) {
        try {
            if (sFieldsMap.containsKey(varName)) {
                Field f = sFieldsMap.get(varName);
                f.set(object, value);
                return true;
            }
        } catch (IllegalArgumentException e) {
            FingerprintLog.w(TAG, "setFieldValue: failed for varName=" + varName + " : ", e);
        } catch (IllegalAccessException e) {
            FingerprintLog.w(TAG, "setFieldValue: failed for varName=" + varName + " : ", e);
        }
        return false;
    }

    private static Object getFieldValue(String varName, Object object) {
        try {
            if (sFieldsMap.containsKey(varName)) {
                Field f = sFieldsMap.get(varName);
                return f.get(object);
            }
        } catch (IllegalArgumentException e) {
            FingerprintLog.w(TAG, "getFieldValue: failed for varName=" + varName + " : ", e);
        } catch (IllegalAccessException e) {
            FingerprintLog.w(TAG, "getFieldValue: failed for varName=" + varName + " : ", e);
        }
        return null;
    }


    /**
     * Produces a log line such as "enroll: fingerIndex=2, userId=0" by reading each mapped field
     * back through reflection, in ascending index order because SparseArray keeps its keys sorted.
     */
    protected String dumpArgumentValues() {
        StringBuilder sb = new StringBuilder();
        sb.append(commandName);
        sb.append(':');
        sb.append(' ');
        if (null != mParseInfo) {
            int N = mParseInfo.size();
            for (int i = 0; i < N; ++i) {
                final String varName = mParseInfo.valueAt(i);
                if (i > 0) {
                    sb.append(',');
                    sb.append(' ');
                }
                sb.append(varName);
                sb.append('=');
                final Object value = getFieldValue(varName, this);
                sb.append(value);
            }
        } else {
            sb.append("called.");
        }
        return sb.toString();
    }

    protected abstract Object doCommand();

    /**
     * Subclasses supply doCommand; execute always logs the argument dump before calling it.
     */
    public Object execute() {
        FingerprintLog.d(TAG, dumpArgumentValues());
        return doCommand();
    }

    public void forceCancel() {

    }

    /**
     * By default, cancelling completes the command at once and reports success.
     */
    public boolean requestCancel() {
        notifyCommandCompleted();
        return true;
    }

    /**
     * Delegates to onInterrupt, whose default accepts by returning true; by contrast, onEvent's
     * default returns false.
     */
    public boolean interrupt(int type, int value, Object obj) {
        return onInterrupt(type, value, obj);
    }

    public boolean onInterrupt(int type, int value, Object obj) {
        return true;
    }

    public boolean onEvent(Object e) {
        return false;
    }
}
