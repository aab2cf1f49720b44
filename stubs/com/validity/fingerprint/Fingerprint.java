// Stand-in for the swipe sensor SDK: a simulated sensor, written from what the service's library
// (FingerprintLibraryImpl, FingerprintValues) sends and expects. Templates and backup-password
// hashes are kept per string user id in a file in the app's files dir, so a restarted service
// finds them again. Tests and the start put a finger on it through the static swipe(...) entry,
// and can take the sensor away, give it back, or let its daemon die.
package com.validity.fingerprint;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps one active sensor in a static field, so the static swipe, presence and daemon entries
 * reach the instance the service built. A swipe is dropped unless an enroll or identify started
 * through checkStart is running; otherwise it produces listener events through FingerprintCore's
 * sendEvent. Enrollment finishes after five good swipes of one finger number, and identification
 * ends after its first good swipe, so each attempt needs a new start call. Unlike a real sensor
 * SDK, which captures images from hardware, nothing here reads a sensor: swipes arrive only
 * through the static calls, and every result follows from the finger number alone.
 */
public class Fingerprint extends FingerprintCore {
    public static final int VCS_EVT_DAEMON_DIED = 0;
    public static final int VCS_EVT_SENSOR_REMOVED = 1;
    public static final int VCS_EVT_SENSOR_READY_FOR_USE = 3;
    public static final int VCS_EVT_EIV_FINGERPRINT_CAPTURE_START = 8;
    public static final int VCS_EVT_FINGER_DETECTED = 11;
    public static final int VCS_EVT_ENROLL_COMPLETED = 13;
    public static final int VCS_EVT_IDENTIFY_COMPLETED = 14;
    public static final int VCS_EVT_EIV_FINGERPRINT_CAPTURED = 17;
    public static final int VCS_EVT_ENROLL_CAPTURE_STATUS = 32;
    public static final int VCS_EVT_EIV_FINGERPRINT_CAPTURED_BAD = 45;
    public static final int VCS_EVT_ENROLL_SUCCESS = 421;
    public static final int VCS_EVT_IDENTIFY_SUCCESS = 422;
    public static final int VCS_EVT_ENROLL_FAILED = 424;
    public static final int VCS_EVT_IDENTIFY_FAILED = 425;
    public static final int VCS_EVT_SENSOR_INFO = 428;

    public static final int VCS_IMAGE_QUALITY_GOOD = 0;
    public static final int VCS_IMAGE_QUALITY_STICTION = 1;
    public static final int VCS_IMAGE_QUALITY_TOO_FAST = 2;
    public static final int VCS_IMAGE_QUALITY_TOO_SHORT = 4;
    public static final int VCS_IMAGE_QUALITY_TOO_SLOW = 16;
    public static final int VCS_IMAGE_QUALITY_SOMETHING_ON_SENSOR = 512;
    public static final int VCS_IMAGE_QUALITY_PARTIAL_TOUCH = 4096;
    public static final int VCS_IMAGE_QUALITY_BAD_SWIPE = 8192;
    public static final int VCS_IMAGE_QUALITY_SKEW_TOO_LARGE = 32768;
    public static final int VCS_IMAGE_QUALITY_PRESSURE_TOO_LIGHT = 65536;
    public static final int VCS_IMAGE_QUALITY_OFFSET_TOO_FAR_LEFT = 131072;
    public static final int VCS_IMAGE_QUALITY_OFFSET_TOO_FAR_RIGHT = 262144;
    public static final int VCS_IMAGE_QUALITY_PRESSURE_TOO_HARD = 524288;
    public static final int VCS_IMAGE_QUALITY_WET_FINGER = 16777216;
    public static final int VCS_IMAGE_QUALITY_FINGER_TOO_THIN = 33554432;

    public static final int VCS_SENSOR_STATUS_OK = 0;
    public static final int VCS_SENSOR_STATUS_NOT_CONNECTED = 1001;
    public static final int VCS_SENSOR_STATUS_WORKING = 1004;
    public static final int VCS_RESULT_SERVICE_NOT_RUNNING = 19;

    public static final int VCS_NOTIFY_ENROLL_BEGIN = 3;
    public static final int VCS_NOTIFY_ENROLL_END = 4;
    public static final int VCS_NOTIFY_AUTH_SESSION_BEGIN = 5;
    public static final int VCS_NOTIFY_AUTH_SESSION_END = 6;

    // Result codes, in the values the library's status table maps: 65 and 306 to 16, 88 to 1,
    // 360 and 534 to 7 (sensor gone), 361 to 8 (cancelled), 362 and 363 to 11 (no match).
    private static final int RESULT_OK = 0;
    private static final int RESULT_NOT_FOUND = 65;
    private static final int RESULT_BUSY = 88;
    private static final int RESULT_INVALID_PARAM = 306;
    private static final int RESULT_SENSOR_REMOVED = 360;
    private static final int RESULT_CANCELLED = 361;
    private static final int RESULT_NO_MATCH = 362;
    private static final int RESULT_PASSWORD_MISMATCH = 363;
    private static final int RESULT_SENSOR_NOT_READY = 534;

    private static final int REQUEST_SENSOR_INFO = 12;
    private static final int REQUEST_ENROLL_REPEAT_COUNT = 13;
    private static final int ENROLL_REPEAT_COUNT = 5;
    private static final int REMOVE_ALL_FINGERS = 21;
    private static final String VERSION = "1.5.210.3";

    private enum Operation { NONE, ENROLL, IDENTIFY }

    private static Fingerprint sActive;
    private static boolean sPresent = true;

    private final File mStore;
    private final Properties mData = new Properties();
    private boolean mRunning = true;
    private Operation mOperation = Operation.NONE;
    private String mUser;
    private int mEnrollIndex;
    private int mEnrollFinger;
    private int mGoodSwipes;
    private int mBadSwipes;
    private String mAuthenticatedUser;

    public Fingerprint(Context context) {
        mStore = new File(context.getFilesDir(), "simulated_sensor.properties");
        if (mStore.exists()) {
            try (InputStream in = new FileInputStream(mStore)) {
                mData.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + mStore, e);
            }
        }
        synchronized (Fingerprint.class) {
            sActive = this;
        }
    }

    // ---- The static entry for tests and the start ----

    /** A good swipe of a physical finger (any number naming one finger). */
    public static void swipe(int finger) {
        swipe(finger, VCS_IMAGE_QUALITY_GOOD);
    }

    /** A swipe with the sensor's image quality bit mask, 0 for good. */
    public static void swipe(int finger, int imageQuality) {
        Fingerprint sensor = active();
        if (sensor != null) {
            sensor.onSwipe(finger, imageQuality);
        }
    }

    /** Takes the sensor away (false) or gives it back (true). */
    public static void setSensorPresent(boolean present) {
        Fingerprint sensor = active();
        synchronized (Fingerprint.class) {
            sPresent = present;
        }
        if (sensor != null) {
            sensor.onPresenceChanged(present);
        }
    }

    /** The sensor daemon dies: its clients are told, and it answers nothing afterwards. */
    public static void killDaemon() {
        Fingerprint sensor = active();
        if (sensor != null) {
            synchronized (sensor) {
                sensor.mRunning = false;
                sensor.mOperation = Operation.NONE;
            }
            sensor.sendEvent(VCS_EVT_DAEMON_DIED, null);
        }
    }

    private static synchronized Fingerprint active() {
        return sActive;
    }

    private static synchronized boolean present() {
        return sPresent;
    }

    // ---- SDK calls ----

    public String getVersion() {
        return VERSION;
    }

    public synchronized int getSensorStatus() {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        } else if (!present()) {
            return VCS_SENSOR_STATUS_NOT_CONNECTED;
        }
        return mOperation == Operation.NONE ? VCS_SENSOR_STATUS_OK : VCS_SENSOR_STATUS_WORKING;
    }

    public int cleanUp() {
        synchronized (this) {
            mRunning = false;
            mOperation = Operation.NONE;
        }
        registerListener(null);
        synchronized (Fingerprint.class) {
            if (sActive == this) {
                sActive = null;
            }
        }
        return RESULT_OK;
    }

    public int enroll(String userId, String appData, int fingerIndex, int mode) {
        synchronized (this) {
            int check = checkStart();
            if (check != RESULT_OK) {
                return check;
            }
            if (userId == null || fingerIndex < 1 || fingerIndex > 20) {
                return RESULT_INVALID_PARAM;
            }
            mOperation = Operation.ENROLL;
            mUser = userId;
            mEnrollIndex = fingerIndex;
            mEnrollFinger = -1;
            mGoodSwipes = 0;
            mBadSwipes = 0;
        }
        sendEvent(VCS_EVT_EIV_FINGERPRINT_CAPTURE_START, null);
        return RESULT_OK;
    }

    public int identify(String userId) {
        synchronized (this) {
            int check = checkStart();
            if (check != RESULT_OK) {
                return check;
            }
            if (userId == null) {
                return RESULT_INVALID_PARAM;
            }
            mOperation = Operation.IDENTIFY;
            mUser = userId;
        }
        sendEvent(VCS_EVT_EIV_FINGERPRINT_CAPTURE_START, null);
        return RESULT_OK;
    }

    public int cancel() {
        Operation ended;
        synchronized (this) {
            if (!mRunning) {
                return VCS_RESULT_SERVICE_NOT_RUNNING;
            }
            ended = mOperation;
            mOperation = Operation.NONE;
        }
        endOperation(ended, RESULT_CANCELLED);
        return RESULT_OK;
    }

    public synchronized int setPassword(String userId, byte[] passwordHash) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        } else if (userId == null || passwordHash == null) {
            return RESULT_INVALID_PARAM;
        }
        mData.setProperty("password." + userId, hex(passwordHash));
        save();
        return RESULT_OK;
    }

    public synchronized int verifyPassword(String userId, byte[] passwordHash) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        } else if (!present()) {
            return RESULT_SENSOR_NOT_READY;
        }
        String stored = userId == null ? null : mData.getProperty("password." + userId);
        if (stored == null) {
            return RESULT_NOT_FOUND;
        }
        boolean same = passwordHash != null && MessageDigest.isEqual(
                stored.getBytes(StandardCharsets.US_ASCII), hex(passwordHash).getBytes(StandardCharsets.US_ASCII));
        return same ? RESULT_OK : RESULT_PASSWORD_MISMATCH;
    }

    public synchronized int getUserList(VcsStringArray users) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        }
        TreeSet<String> names = new TreeSet<>();
        for (String key : mData.stringPropertyNames()) {
            if (key.startsWith("template.")) {
                names.add(key.substring("template.".length(), key.lastIndexOf('.')));
            }
        }
        users.strlist = names.toArray(new String[0]);
        return RESULT_OK;
    }

    public synchronized int getEnrolledFingerList(String userId, VcsInt fingerMask) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        }
        int mask = 0;
        for (int index : templates(userId).keySet()) {
            mask |= 1 << index;
        }
        fingerMask.num = mask;
        return RESULT_OK;
    }

    public synchronized int getEnrolledTemplateIds(String userId, VcsTemplateIds ids) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        }
        for (Map.Entry<Integer, String> template : templates(userId).entrySet()) {
            byte[] digest = sha256(template.getValue().getBytes(StandardCharsets.US_ASCII));
            byte[] id = new byte[16];
            System.arraycopy(digest, 0, id, 0, id.length);
            ids.put(template.getKey(), id);
        }
        return RESULT_OK;
    }

    public synchronized int removeEnrolledFinger(String userId, int fingerIndex) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        }
        boolean removed = false;
        for (int index : templates(userId).keySet()) {
            if (fingerIndex == REMOVE_ALL_FINGERS || fingerIndex == index) {
                mData.remove("template." + userId + "." + index);
                removed = true;
            }
        }
        if (removed) {
            save();
        }
        return removed ? RESULT_OK : RESULT_NOT_FOUND;
    }

    /**
     * Answers a FIDO request for the user whose finger was identified last: a SHA-256 over the
     * request and that user's templates in index order.
     */
    public synchronized int processFIDO(byte[] request, VcsByteArray response) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        } else if (request == null || request.length == 0) {
            return RESULT_INVALID_PARAM;
        }
        Map<Integer, String> templates = templates(mAuthenticatedUser);
        if (templates.isEmpty()) {
            return RESULT_NOT_FOUND;
        }
        StringBuilder material = new StringBuilder(hex(request));
        for (String template : templates.values()) {
            material.append(':').append(template);
        }
        response.data = sha256(material.toString().getBytes(StandardCharsets.US_ASCII));
        return RESULT_OK;
    }

    public synchronized int setSecurityLevel(int level) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        }
        return (level >= 0 && level <= 3) ? RESULT_OK : RESULT_INVALID_PARAM;
    }

    public synchronized int notify(int type, Object data) {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        }
        return (type >= VCS_NOTIFY_ENROLL_BEGIN && type <= VCS_NOTIFY_AUTH_SESSION_END)
                ? RESULT_OK : RESULT_INVALID_PARAM;
    }

    public int request(int type, Object data) {
        synchronized (this) {
            if (!mRunning) {
                return VCS_RESULT_SERVICE_NOT_RUNNING;
            }
        }
        if (type == REQUEST_SENSOR_INFO) {
            sendEvent(VCS_EVT_SENSOR_INFO, new SensorInfo(VERSION, "simulated-swipe-sensor"));
            return RESULT_OK;
        } else if (type == REQUEST_ENROLL_REPEAT_COUNT && data instanceof VcsInt) {
            ((VcsInt) data).num = ENROLL_REPEAT_COUNT;
            return RESULT_OK;
        }
        return RESULT_INVALID_PARAM;
    }

    // ---- The simulated sensor ----

    private int checkStart() {
        if (!mRunning) {
            return VCS_RESULT_SERVICE_NOT_RUNNING;
        } else if (!present()) {
            return RESULT_SENSOR_NOT_READY;
        }
        return mOperation == Operation.NONE ? RESULT_OK : RESULT_BUSY;
    }

    private void onSwipe(int finger, int imageQuality) {
        Operation operation;
        synchronized (this) {
            operation = (mRunning && present()) ? mOperation : Operation.NONE;
        }
        if (operation == Operation.NONE) {
            return;
        }
        sendEvent(VCS_EVT_FINGER_DETECTED, null);
        sendEvent(VCS_EVT_EIV_FINGERPRINT_CAPTURED, new FingerprintBitmap(imageQuality));
        if (operation == Operation.ENROLL) {
            enrollSwipe(finger, imageQuality);
        } else if (imageQuality != VCS_IMAGE_QUALITY_GOOD) {
            sendEvent(VCS_EVT_EIV_FINGERPRINT_CAPTURED_BAD, imageQuality);
            sendEvent(VCS_EVT_EIV_FINGERPRINT_CAPTURE_START, null);
        } else {
            identifySwipe(finger);
        }
    }

    private void enrollSwipe(int finger, int imageQuality) {
        EnrollCaptureStatus status;
        boolean done;
        synchronized (this) {
            // Every swipe of one enrollment must be the same finger; another one counts as bad.
            if (imageQuality == VCS_IMAGE_QUALITY_GOOD && (mEnrollFinger == -1 || mEnrollFinger == finger)) {
                mEnrollFinger = finger;
                mGoodSwipes++;
            } else {
                mBadSwipes++;
            }
            done = mGoodSwipes >= ENROLL_REPEAT_COUNT;
            status = new EnrollCaptureStatus(mBadSwipes, imageQuality, mGoodSwipes + mBadSwipes,
                    mGoodSwipes * 100 / ENROLL_REPEAT_COUNT);
            if (done) {
                mData.setProperty("template." + mUser + "." + mEnrollIndex, template(finger));
                save();
                mOperation = Operation.NONE;
            }
        }
        sendEvent(VCS_EVT_ENROLL_CAPTURE_STATUS, status);
        if (done) {
            sendEvent(VCS_EVT_ENROLL_COMPLETED, null);
            sendEvent(VCS_EVT_ENROLL_SUCCESS, null);
        } else {
            sendEvent(VCS_EVT_EIV_FINGERPRINT_CAPTURE_START, null);
        }
    }

    private void identifySwipe(int finger) {
        IdentifyResult match = null;
        synchronized (this) {
            String swiped = template(finger);
            for (Map.Entry<Integer, String> template : templates(mUser).entrySet()) {
                if (template.getValue().equals(swiped)) {
                    match = new IdentifyResult(mUser, template.getKey());
                    mAuthenticatedUser = mUser;
                    break;
                }
            }
            mOperation = Operation.NONE;
        }
        sendEvent(VCS_EVT_IDENTIFY_COMPLETED, match);
        if (match != null) {
            sendEvent(VCS_EVT_IDENTIFY_SUCCESS, match);
        } else {
            sendEvent(VCS_EVT_IDENTIFY_FAILED, RESULT_NO_MATCH);
        }
    }

    private void onPresenceChanged(boolean present) {
        if (present) {
            sendEvent(VCS_EVT_SENSOR_READY_FOR_USE, null);
        } else {
            Operation ended;
            synchronized (this) {
                ended = mOperation;
                mOperation = Operation.NONE;
            }
            endOperation(ended, RESULT_SENSOR_REMOVED);
        }
    }

    /** Every operation ends with its completed event, then its failure. */
    private void endOperation(Operation operation, int result) {
        if (operation == Operation.ENROLL) {
            sendEvent(VCS_EVT_ENROLL_COMPLETED, null);
            sendEvent(VCS_EVT_ENROLL_FAILED, result);
        } else if (operation == Operation.IDENTIFY) {
            sendEvent(VCS_EVT_IDENTIFY_COMPLETED, null);
            sendEvent(VCS_EVT_IDENTIFY_FAILED, result);
        }
    }

    private Map<Integer, String> templates(String userId) {
        Map<Integer, String> templates = new TreeMap<>();
        String prefix = "template." + userId + ".";
        for (String key : mData.stringPropertyNames()) {
            if (userId != null && key.startsWith(prefix)) {
                templates.put(Integer.parseInt(key.substring(prefix.length())), mData.getProperty(key));
            }
        }
        return templates;
    }

    /** The template the sensor builds from one physical finger. */
    private static String template(int finger) {
        // Unlike the scan of a real finger, this template is only the SHA-256 hex of the finger
        // number's text. Every good swipe of one number therefore gives the same string, and
        // identifySwipe matches it by exact equality rather than by closeness.
        return hex(sha256(("finger-" + finger).getBytes(StandardCharsets.US_ASCII)));
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(mStore)) {
            mData.store(out, "simulated sensor");
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + mStore, e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
