/*
 * Runs a binder service that brokers fingerprint operations between registered client apps and a
 * library implementation loaded by reflection at startup. Binder calls check permissions and
 * arguments, build a library command through mFactory and hand it to enqueueCommand, which either
 * runs it at once or attaches it to a client record and makes that record the focused client
 * before running it. Library callbacks arrive through onEvent and are posted to the handler, which
 * forwards them under mFocusedClientSync to the focused client's command, while onPostEvent
 * updates enroll, identify and image-quality state on the calling thread. Startup is ordered: the
 * constructor posts an init message, the handler loads the library, registers the service and
 * polls sensor readiness with growing delays until initSensorInfo can run. Finger names live in
 * shared preferences keyed by user id and finger index, and finger add, remove and password
 * changes are broadcast to all users from the handler thread.
 */
package com.samsung.android.fingerprint.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.UserInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.samsung.android.fingerprint.IFingerprintManager;
import com.samsung.android.fingerprint.service.FingerprintLibraryCommand.Names;
import com.samsung.android.fingerprint.service.ui.IdentifyDialogManager;
import com.samsung.android.fingerprint.service.util.Config;
import com.samsung.android.fingerprint.service.util.FingerprintLog;
import com.samsung.android.fingerprint.service.util.ValueUtils;
import com.samsung.android.host.LockSettings;
import com.sec.android.app.CscFeature;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Singleton binder stub that also acts as the library listener: initSensorInfo registers it so the
 * library can call onEvent, onPostEvent and onFpDaemonDied.
 */
public class FingerprintManagerService extends IFingerprintManager.Stub implements FingerprintLibraryListener {
    static final String TAG = "FingerprintManagerService";

    /**
     * Constant true, so every enforceCallingOrSelfPermission guarded by it runs and throws
     * SecurityException for a caller without the named permission.
     */
    static final boolean CHECK_PERMISSION = true;

    //feature run client mode as background mode.
    private static final boolean CONFIG_SUPPORT_BACKGROUND_CLIENT = false;

    /**
     * Broadcast from the handler when a removal leaves the enrolled-finger bitmask at 0;
     * removeAllEnrolledFingers always leads here.
     */
    private static final String ACTION_FINGERPRINT_RESET = "com.samsung.android.intent.action.FINGERPRINT_RESET";
    /**
     * Broadcast with a "fingerIndex" extra for a single removed finger; not sent when the removal
     * message carries index -1.
     */
    private static final String ACTION_FINGERPRINT_REMOVED = "com.samsung.android.intent.action.FINGERPRINT_REMOVED";
    /**
     * Broadcast with "fingerIndex" and, for a known verification type, "verificationType" when a
     * finger is reported added.
     */
    private static final String ACTION_FINGERPRINT_ADDED = "com.samsung.android.intent.action.FINGERPRINT_ADDED";
    /**
     * Sent once per init to the owner user, after the service is registered and the first sensor
     * check has run or been scheduled.
     */
    private static final String ACTION_FINGERPRINT_SERVICE_STARTED = "com.samsung.android.fingerprint.action.SERVICE_STARTED";
    private static final String ACTION_FINGERPRINT_PASSWORD_UPDATED = "com.samsung.android.intent.action.FINGERPRINT_PASSWORD_UPDATED";

    /**
     * getVersion returns this value; dump prints the string built separately by getServiceVersion.
     */
    public static final int SERVICE_VERSION = 0x01020000;

    /**
     * Needed for enrolling, removing fingers or permissions, setting index names, and for
     * identifying against a user other than the one getUserId resolves for the caller.
     */
    private static final String PERMISSION_ENROLL_FINGERPRINT = "com.samsung.android.permission.ENROLL_FINGERPRINT";
    private static final String PERMISSION_READ_PASSWORD_FINGERPRINT = "com.samsung.android.permission.READ_PASSWORD_FINGERPRINT";
    private static final String PERMISSION_WRITE_PASSWORD_FINGERPRINT = "com.samsung.android.permission.WRITE_PASSWORD_FINGERPRINT";
    private static final String PERMISSION_PAYLOAD_FINGERPRINT = "com.samsung.android.permission.PAYLOAD_FINGERPRINT";

    // enrolled finger count checker
    private static final boolean DEBUG = !Build.IS_USER;
    /**
     * Despite its name this holds the bitmask returned by getEnrolledFingers(String), not a count;
     * -1 until the first successful query, and 0 means no finger enrolled, which the handler and
     * setPassword treat as the first enrollment.
     */
    private int mEnrolledFingerCount = -1;                                  // -1:unknown,

    /**
     * Values passed as arg2 of the finger-added message; the handler maps them to the
     * "fingerprint" and "password" extras and adds no extra for any other value.
     */
    private static final int VERIFICATION_TYPE_FINGERPINT = 1;
    private static final int VERIFICATION_TYPE_PASSWORD = 2;

    /**
     * Set to a verification type when a fingerprint match or password check succeeds during an
     * enroll session, otherwise 0; while it is 0 onPostEvent sends no added-finger broadcast.
     * notifyEnrollEnd clears it.
     */
    private int mVerificationTypeToEnroll = 0;

    /**
     * Finger index taken from the last successful event 4; setPassword announces it when no finger
     * was enrolled before.
     */
    private int mLatestEnrolledFingerIndex = 0;

    /** This is for enroll session notifications from client application */
    private boolean mIsEnrollSession = false;

    /**
     * Client whose running command receives library events; changed only by setFocusedClient,
     * updateFocusedClient and onClientDied, and read through local copies elsewhere because other
     * threads may replace it.
     */
    private FingerprintClientRecord mFocusedClient; // Client context data for current focused client object.

    /**
     * Staged while the focused client's command is being cancelled; updateFocusedClient promotes
     * it and unregisterClient drops it when its record leaves.
     */
    private FingerprintClientRecord mNextFocusedClient; // Client context data for next focused client object.

    private final Context mContext;

    // Key => IBinder, Value => FingerprintClientRecord
    private Map<IBinder, FingerprintClientRecord> mTokenMap = new HashMap<IBinder, FingerprintClientRecord>();
    /**
     * Kept in step with mTokenMap: register, unregister and death handling add or remove from both
     * under the service lock; the list is walked for background notification and dump.
     */
    private List<FingerprintClientRecord> mClientList = new ArrayList<FingerprintClientRecord> ();

    // Client context for MSC.
    private FingerprintClientRecord mSilentClient;
    /**
     * A local Binder used as the map key for the silent client, so internal queries have a client
     * record without any remote app.
     */
    private IBinder mSilentClientToken = new Binder();

    private SharedPreferences mPreferences;
    private IdentifyDialogManager mIdentifyDialogManager = null;

    /**
     * Stays null when reflective creation fails; startup then skips the sensor check, and the
     * helpers that test it for null return empty results.
     */
    private FingerprintLibraryImplAbstractClass mImpl;

    private String mImplVersion;
    private String mLibraryVersion;

    private FingerprintLibraryCommandFactory mFactory;

    /**
     * Owns the retry backoff used by handleCheckSensorReady while the sensor is not ready.
     */
    private SensorReadyCheckScheduler mSensorChecker = new SensorReadyCheckScheduler();

    private static IFingerprintManager.Stub sInstance = null;
    /**
     * Static so setSensorReady can change it without the instance; once true, isSensorReady
     * answers from it without asking the library.
     */
    private static boolean mSensorReady = false;

    /**
     * Image quality and feedback from the latest event 13 or 14, shared by every caller of the
     * getters.
     */
    private int mLastImageQuality = 0;
    private String mLastImageQualityMessage = null;

    /**
     * Computes the delay before the next sensor readiness check from how many checks have failed
     * so far.
     */
    private static class SensorReadyCheckScheduler {
        private static final int DELAY_TIME_LIMIT = 300000;
        private static final int INITIAL_DELAY_TIME = 1000;

        // The delay time between retries should be gradually increased.
        // { FailedCount, DelayTime(ms) }
        private int[][] mDelayTimeTable = {
                { 5, 1000 },
                { 10, 3000 },
                { 12, 10000 },
                { 13, 30000 },
                { 14, 90000 },
                { 15, 180000 }
        };

        private int mFailedCount = 0;
        private int mNextDelayTime = INITIAL_DELAY_TIME;

        /**
         * Chooses the delay from the count before incrementing it. Example: the first failure sees
         * count 0, picks 1000 ms and leaves the count at 1; the sixteenth sees 15, matches no row
         * and keeps 300000 ms.
         */
        void notifyFailed() {
            // Default for counts beyond the table; the loop overwrites it on the first row whose
            // bound exceeds the count.
            mNextDelayTime = DELAY_TIME_LIMIT;
            for (int[] entry: mDelayTimeTable) {
                if (mFailedCount < entry[0]) {
                    mNextDelayTime = entry[1];
                    break;
                }
            }

            mFailedCount++;
        }

        int getNextDelayTime() {
            FingerprintLog.d(TAG, "SensorReadyCheckScheduler: getNextDelayTime()=" + mNextDelayTime
                + ", mFailedCount=" + mFailedCount);

            return mNextDelayTime;
        }

        /**
         * Reported by dump as the number of failed initialization checks.
         */
        int getFailedCount() {
            return mFailedCount;
        }
    }

    private PersonaManager mPersonaManager = null;
    /**
     * Read once at class load; while false, insertSurveyLog only logs and sends nothing.
     */
    private static final boolean isEnableSurveyMode = FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");

    /**
     * Synchronized so concurrent first calls create a single instance; the instance is dropped
     * again by cleanUpService.
     */
    public static synchronized IFingerprintManager.Stub getInstance(Context context, boolean startFlag) {
        if (sInstance == null) {
            sInstance = new FingerprintManagerService(context);
        }
        return sInstance;
    }

    /**
     * Monitor held by the handler while it forwards a library event to the focused client's
     * command; setFocusedClient takes it from other threads so focus does not change mid-delivery.
     */
    private Object mFocusedClientSync = new Object();
    /**
     * Set to the handler thread only for the duration of an event delivery; setFocusedClient
     * compares the current thread against it and, on that thread, locks a fresh object instead of
     * mFocusedClientSync.
     */
    private Thread mFocusedClientSyncThread = null;

    /**
     * mH already exists here because field initializers run before the constructor body, so the
     * init message can be posted straight away and runs later on the handler's looper.
     */
    private FingerprintManagerService(Context context) {
        FingerprintLog.d(TAG, "constructor() called.");
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mFactory = new FingerprintLibraryCommandFactory();

        // Dropping any pending init message first leaves exactly one queued.
        mH.removeMessages(H.MSG_START_INIT_SERVICE);
        mH.sendEmptyMessage(H.MSG_START_INIT_SERVICE);

        mIdentifyDialogManager = new IdentifyDialogManager(this, mContext);
        registerFpsReceiver();
        // Loads the failed-attempt state from preferences before the init message can register the
        // service, so the first identify call sees the stored lockout state.
        Config.initFailedFingerprintAttemptsFromPrefrence(mPreferences);
        mTelMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Any call-state change closes the identify dialog; cleanUpService stops this listener.
        mTelMgr.listen(mPhoneStateListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
    }
    private TelephonyManager mTelMgr;
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
            // Runs for every state, including the return to idle, not only for incoming calls.
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                if (mIdentifyDialogManager != null) {
                    mIdentifyDialogManager.closeDialog();
                }
            };
    };
    /**
     * Reached from the handler after the library daemon dies; it unregisters listeners, clears the
     * singleton so the next getInstance builds a new service, and stops the hosting service, which
     * requires mContext to be a FingerprintServiceStarter.
     */
    public void cleanUpService() {
        unregisterFpsReceiver();
        mTelMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if(null != sInstance ) {
            sInstance = null;
        }
        if(null != mContext) {
            ((FingerprintServiceStarter)mContext).stopSelf();
        }
    }

    /**
     * Receives the system broadcasts registered in registerFpsReceiver and moves work that touches
     * the library onto the handler.
     */
    private BroadcastReceiver mFpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            FingerprintLog.i(TAG, "onReceive: " + action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                if(mIdentifyDialogManager != null)
                   mIdentifyDialogManager.closeDialog();
            }else if(Intent.ACTION_USER_REMOVED.equals(action)) {
                // Defaults to -1 when the extra is missing; removeEnrolledUser rejects negative
                // ids, so such a broadcast removes nothing.
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
                FingerprintLog.i(TAG, "ACTION_USER_REMOVED: " + userId);
                mH.obtainMessage(H.MSG_USER_REMOVED, userId, 0).sendToTarget();
            }else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // Package removals are acted on only for one sales code, the same condition under
                // which registerFpsReceiver registers for them.
                if ("VZW".equals(SystemProperties.get("ro.csc.sales_code"))) {
                    final Uri data = intent.getData();
                    final String packageName = (data != null ? data.getSchemeSpecificPart() : null);
                    final boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    FingerprintLog.d(TAG, "ACTION_PACKAGE_REMOVED: packageName=" + packageName
                            + ", replace=" + replace);
                    // A removal that is part of an update keeps the package's fingerprints; only a
                    // full uninstall queues removal.
                    if (!replace) {
                        mH.obtainMessage(H.MSG_PACKAGE_REMOVED, packageName).sendToTarget();
                    }
                } else {
                    FingerprintLog.d(TAG, "ACTION_PACKAGE_REMOVED: skip");
                }
            }
        }
    };

    /**
     * Two registrations of the same receiver: dialog-close and user-removal always, package
     * removal only for the matching sales code, since it needs its own filter with the "package"
     * data scheme.
     */
    private void registerFpsReceiver() {
        FingerprintLog.i(TAG, "register receiver called.");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_USER_REMOVED);
        mContext.registerReceiver(mFpsReceiver, filter);

        if ("VZW".equals(SystemProperties.get("ro.csc.sales_code"))) {
            IntentFilter filterPkg = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            filterPkg.addDataScheme("package");
            mContext.registerReceiver(mFpsReceiver, filterPkg);
        }
    }

    /**
     * Exceptions such as unregistering a receiver that is not registered are printed and ignored
     * so cleanup continues.
     */
    private void unregisterFpsReceiver() {
        try {
            if(null != mContext) {
                mContext.unregisterReceiver(mFpsReceiver);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when fingerprint unlock is enabled for the given user and the keyguard is
     * currently locked; a missing KeyguardManager counts as unlocked.
     */
    private boolean isKeyGuardLocked(int userId) {
        boolean retVal = false;
        if(new LockSettings(mContext).isFingerPrintLockscreen(userId)) {
            KeyguardManager kgm = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if(kgm != null) {
                if (kgm.isKeyguardLocked()) {
                    retVal = true;
                }
            }
        }
        FingerprintLog.d(TAG, "isKeyGuardLocked return :" + retVal);
        return retVal;
    }

    /**
     * Serializes service work on one looper: startup, sensor polling, event delivery, broadcasts
     * and removals triggered by system intents.
     */
    private final class H extends Handler {
        final private static int MSG_START_INIT_SERVICE = 520;
        final private static int MSG_CHECK_SENSOR_READY = 521;
        final private static int MSG_FINGER_PRINT_EVENT = 522;

        final private static int MSG_BIND_SENSOR_DAEMON = 560;

        final private static int MSG_IDENITFY_UI = 612;

        final private static int MSG_NOTIFY_FINGER_REMOVED = 712;
        final private static int MSG_NOTIFY_FINGER_ADDED = 713;
        final private static int MSG_NOTIFY_FINGER_PASSWORD_UPDATED = 714;
        final private static int MSG_USER_REMOVED = 800;
        final private static int MSG_PACKAGE_REMOVED = 801;

        /**
         * Names used only for the log line in handleMessage; an unknown code logs as null.
         */
        private final SparseArray<String> mMsgCodes = new SparseArray<String>();
        {
            mMsgCodes.put(MSG_START_INIT_SERVICE,
                        "MSG_START_INIT_SERVICE");    // 520
            mMsgCodes.put(MSG_CHECK_SENSOR_READY,
                        "MSG_CHECK_SENSOR_READY");    // 521
            mMsgCodes.put(MSG_FINGER_PRINT_EVENT,
                        "MSG_FINGER_PRINT_EVENT");    // 522
            mMsgCodes.put(MSG_BIND_SENSOR_DAEMON,
                        "MSG_REBIND_SENSOR_SVC");     // 560
            mMsgCodes.put(MSG_IDENITFY_UI,
                        "MSG_IDENITFY_UI");           // 612
            mMsgCodes.put(MSG_NOTIFY_FINGER_REMOVED,
                        "MSG_NOTIFY_FINGER_REMOVED"); // 712
            mMsgCodes.put(MSG_NOTIFY_FINGER_ADDED,
                        "MSG_NOTIFY_FINGER_ADDED");   // 713
            mMsgCodes.put(MSG_NOTIFY_FINGER_PASSWORD_UPDATED,
                        "MSG_NOTIFY_FINGER_PASSWORD_UPDATED");  // 714
            mMsgCodes.put(MSG_USER_REMOVED,
                    "MSG_USER_REMOVED");  // 800
            mMsgCodes.put(MSG_PACKAGE_REMOVED,
                    "MSG_PACKAGE_REMOVED");  // 801
        }

        private String codeToString(int msg) {
            return mMsgCodes.get(msg);
        }

        public void handleMessage(Message msg) {
            FingerprintLog.d(TAG, "handleMessage: " + codeToString(msg.what));
            switch (msg.what) {
                case MSG_START_INIT_SERVICE:
                    handleStartInitService();
                    break;
                case MSG_CHECK_SENSOR_READY:
                    handleCheckSensorReady();
                    break;
                case MSG_FINGER_PRINT_EVENT:
                    // Events are delivered under mFocusedClientSync with the thread recorded, so
                    // setFocusedClient called during delivery uses a separate lock object; a null
                    // event is dropped.
                    if (null != msg.obj) {
                        synchronized (mFocusedClientSync) {
                            mFocusedClientSyncThread = Thread.currentThread();
                            handleFingerprintEvent(msg.obj);
                            mFocusedClientSyncThread = null;
                        }
                    }
                    break;
                case MSG_BIND_SENSOR_DAEMON:
                      // Daemon death is handled by tearing down the whole service rather than
                      // reconnecting.
                      cleanUpService();
                    break;
                case MSG_IDENITFY_UI:
                      // The message object is always built by showIdentifyDialog or
                      // identifyWithDialog, which pack the attribute bundle and record together.
                      IdentifyDialogObject object = (IdentifyDialogObject)msg.obj;
                      handleshowIdentifyDialog(object.getAttribute(),
                                               object.getRecord());
                    break;
                case MSG_NOTIFY_FINGER_PASSWORD_UPDATED: {
                    Intent fpr = new Intent(ACTION_FINGERPRINT_PASSWORD_UPDATED);
                    mContext.sendBroadcastAsUser(fpr, UserHandle.ALL);
                    break;
                }
                case MSG_NOTIFY_FINGER_REMOVED:
                    // arg2 is the enrolled bitmask after removal and arg1 the removed index.
                    // Example: removeAllEnrolledFingers sends (-1, 0), giving only the reset
                    // broadcast; removing finger 3 while finger 5 remains sends (3, 32), giving
                    // only the removed broadcast.
                    if (msg.arg2 == 0) { // All removed
                        Intent fpr0 = new Intent(ACTION_FINGERPRINT_RESET);
                        mContext.sendBroadcastAsUser(fpr0, UserHandle.ALL);
                        insertSurveyLog("FPRM", "ALL");
                    }
                    if (msg.arg1 != -1) { // Finger idx
                        Intent fpr1 = new Intent(ACTION_FINGERPRINT_REMOVED);
                        fpr1.putExtra("fingerIndex", msg.arg1);
                        mContext.sendBroadcastAsUser(fpr1, UserHandle.ALL);
                        insertSurveyLog("FPRM", Integer.toString(msg.arg1));
                    }
                    break;
                case MSG_NOTIFY_FINGER_ADDED: {
                    Intent fpr = new Intent(ACTION_FINGERPRINT_ADDED);
                    int fingerIdx = msg.arg1;
                    // Indexes 11–20 are reported as their 1–10 counterpart; for example 13 is
                    // broadcast as 3.
                    if (fingerIdx > 10) { /* backup:11~20 */
                        fingerIdx = fingerIdx - 10;
                    }
                    fpr.putExtra("fingerIndex", fingerIdx);

                    /* verificationType */
                    if (msg.arg2 == VERIFICATION_TYPE_FINGERPINT) {
                        fpr.putExtra("verificationType", "fingerprint");
                    } else if (msg.arg2 == VERIFICATION_TYPE_PASSWORD) {
                        fpr.putExtra("verificationType", "password");
                    }
                    mContext.sendBroadcastAsUser(fpr, UserHandle.ALL);
                    insertSurveyLog("FPEN", Integer.toString(fingerIdx));

                    // On a first enrollment with a raw index above 10, the raw index is
                    // survey-logged as well as the mapped one.
                    if (mEnrolledFingerCount == 0) { /* 1st enroll */
                        if (msg.arg1 > 10) { /* backup:11~20 */
                            insertSurveyLog("FPEN", Integer.toString(msg.arg1));
                        }
                    }
                    break;
                }
                case MSG_USER_REMOVED :
                    removeEnrolledUser(msg.arg1);
                    break;
                case MSG_PACKAGE_REMOVED :
                    removeEnrolledApp((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created during field initialization, so it binds to the looper of the thread that constructs
     * the service.
     */
    final H mH = new H();

    /**
     * Removing pending messages of the same kind first means that only the latest removal notice
     * in a burst is broadcast.
     */
    private void requestNotifyFingerRemoved(int fingerIdx, int enrolledFingerNum) {
        mH.removeMessages(H.MSG_NOTIFY_FINGER_REMOVED);
        Message msg = mH.obtainMessage(H.MSG_NOTIFY_FINGER_REMOVED, fingerIdx, enrolledFingerNum);
        mH.sendMessage(msg);
    }

    /**
     * Same collapsing rule as removal: a newer added notice replaces one still queued.
     */
    private void requestNotifyFingerAdded(int fingerIdx, int veriType) {
        FingerprintLog.d(TAG, "requestNotifyFingerAdded: Idx=" + fingerIdx + ", Type=" + veriType);
        mH.removeMessages(H.MSG_NOTIFY_FINGER_ADDED);
        Message msg = mH.obtainMessage(H.MSG_NOTIFY_FINGER_ADDED, fingerIdx, veriType);
        mH.sendMessage(msg);
    }

    private void requestNotifyFingerPasswordUpdated() {
        FingerprintLog.d(TAG, "requestNotifyFingerPasswordUpdated");
        mH.removeMessages(H.MSG_NOTIFY_FINGER_PASSWORD_UPDATED);
        mH.sendEmptyMessage(H.MSG_NOTIFY_FINGER_PASSWORD_UPDATED);
    }

    /**
     * Runs once on the handler: library creation, silent client, service registration, first
     * sensor check, then the started broadcast, in that order so the silent client exists before
     * any binder call can enqueue commands.
     */
    private void handleStartInitService() {
        FingerprintLog.i(TAG, "handleStartInitService: called.");

        // Create a specific fingerprint library implementation
        mImpl = createFingerprintLibraryImpl(
                "com.samsung.android.fingerprint.service.vendor.FingerprintLibraryImpl",
                mContext, mFactory);

        createBlackholeClient();

        // Registration happens even when the library could not be created, so clients can still
        // reach the service.
        ServiceManager.addService("fingerprint_service", this);

        FingerprintLog.i(TAG, "handleFinishInitService: FingerprintManagerService has been registerd in ServiceManager successfully...");

        // With no library the readiness polling never starts and mSensorReady stays as it is.
        if(mImpl != null) {
            handleCheckSensorReady();
        } else {
            FingerprintLog.da(TAG, "handleFinishInitService: impl is null");
        }
        sendServiceStartedBroadcast();
    }

    /**
     * Runs once the sensor reports ready: caches version strings for dump, asks the library to
     * check integrity, registers this service as listener, migrates stored names and caches the
     * enrolled bitmask.
     */
    private synchronized void initSensorInfo() {
        if(mImpl != null) {
            mImplVersion = mImpl.getImplVersion();
            mLibraryVersion = mImpl.getLibraryVersion();

            mImpl.checkIntegrity();

            mImpl.registerListener(this);
            updateFingerprintNames();
            // Queries through the silent client, which createBlackholeClient set up before the
            // first readiness check.
            mEnrolledFingerCount = getEnrolledFingers(null);
        }
        else {
            FingerprintLog.da(TAG, "initSensorInfo: impl is null");
        }
    }

    /**
     * On failure it schedules itself again through the handler with the scheduler's delay, so
     * polling continues until the library reports ready.
     */
    private void handleCheckSensorReady() {
        if(mImpl != null) {
            mSensorReady = mImpl.isSensorReady();
        }
        FingerprintLog.i(TAG, "handleCheckSensorReady()=" + mSensorReady);
        if (mSensorReady) {
            initSensorInfo();
        } else {
            mSensorChecker.notifyFailed();
            mH.removeMessages(H.MSG_CHECK_SENSOR_READY);
            // Removing first keeps a single pending check even if this runs from several paths.
            mH.sendEmptyMessageDelayed(H.MSG_CHECK_SENSOR_READY, mSensorChecker.getNextDelayTime());
        }
    }

    private void sendServiceStartedBroadcast() {
        FingerprintLog.i(TAG, "sendServiceStartedBroadcast: called.");

        try {
            // Broadcast service started intent.
            Intent intent = new Intent(ACTION_FINGERPRINT_SERVICE_STARTED);
            mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
        } catch (Exception e) {
            FingerprintLog.e(TAG, "sendServiceStartedBroadcast failed: ", e);
        }
    }

    /**
     * The class must have a public constructor taking (Context, FingerprintLibraryCommandFactory);
     * any reflection or constructor failure is logged and yields null.
     */
    private FingerprintLibraryImplAbstractClass createFingerprintLibraryImpl(
            String className,
            Context context,
            FingerprintLibraryCommandFactory factory) {
        FingerprintLibraryImplAbstractClass retval = null;

        try {
            Class<?> cls = Class.forName(className);
            Constructor<?> constructor =
                    cls.getConstructor(new Class[]{Context.class, FingerprintLibraryCommandFactory.class});
            retval = (FingerprintLibraryImplAbstractClass) constructor.newInstance(
                    new Object[]{context, factory});
        } catch (Exception e) {
            FingerprintLog.e(TAG, "createFingerprintLibraryImpl: failed: ", e);
        }

        return retval;
    }

    /**
     * Registers an internal client record under mSilentClientToken with the service's own pid,
     * used for queries and settings changes that no remote client owns.
     */
    private void createBlackholeClient() {
        Bundle clientSpec = new Bundle();
        clientSpec.putString("appName", "Silent Client");

        mSilentClient = new FingerprintClientRecord(this, mContext, mSilentClientToken,
            clientSpec, android.os.Process.myPid());
        mTokenMap.put(mSilentClientToken, mSilentClient);
        mClientList.add(mSilentClient);
    }

    // -------- IFingerprintManager interface implementation --------
    // Most of public methods of this class are invoked from binder context.

    // Returns the version of service.
    public int getVersion() {
        return SERVICE_VERSION;
    }

    // Returns the information of enrolled fingerprints.
    public int getEnrolledFingers(String ownName) {
        // Returns the enrolled-finger bitmask, where bit i set means finger i is enrolled; 0 when
        // the sensor is not ready or the command returns null.
        int result = 0;

        if (null != mImpl && mImpl.isSensorReady() ) {
            String stringUserId = ValueUtils.getStringUserId(getUserId(), ownName);

            FingerprintLibraryCommand cmd = mFactory.create(Names.GET_ENROLLED_FINGERS, stringUserId);
            Object retObj = enqueueCommand(mSilentClient, cmd);

            if(null == retObj) {
                FingerprintLog.e(TAG, "enqueueCommand result is null");
            } else {
                // Example: a result of 10 (binary 1010) means fingers 1 and 3; the debug listing
                // only covers bits 1 to 10.
                result = (Integer) retObj;

                if (FingerprintLog.DEBUG) {
                    ArrayList<Integer> fa = new ArrayList<Integer>();
                    for(int i = 1; i <= 10; i++) {
                        int finger = 0;
                        if((1 << i & result) != 0) {
                            finger = 1;
                        }
                        fa.add(finger);
                    }
                    FingerprintLog.d(TAG, "getEnrolledFingers:" + result + ", fingers " + fa.toString());
                }
                // The cache is refreshed only on success, so a failed query leaves the previous
                // value.
                mEnrolledFingerCount = result;
            }
        } else {
            FingerprintLog.e(TAG, "Sensor is not ready!!!");
        }
        return result;
    }

    /**
     * Per-user variant used by name migration: returns the enrolled indexes 1–10 as a list, an
     * empty list when none are set, and null when the sensor is not ready or the query fails.
     */
    private ArrayList<Integer> getEnrolledFingers(int uid, String ownName) {
        ArrayList<Integer> fa = null;

        if (null != mImpl && mImpl.isSensorReady() ) {
            String stringUserId = ValueUtils.getStringUserId(uid, ownName);

            FingerprintLibraryCommand cmd = mFactory.create(Names.GET_ENROLLED_FINGERS, stringUserId);
            Object retObj = enqueueCommand(mSilentClient, cmd);

            if(null == retObj) {
                FingerprintLog.e(TAG, "enqueueCommand result is null");
            } else {
                int result = (Integer) retObj;
                 fa = new ArrayList<Integer>();
                for(int i = 1; i <= 10; i++) {
                    if((1 << i & result) != 0) {
                        fa.add(i);
                    }
                }
                FingerprintLog.d(TAG, "getEnrolledFingers:" + result + ", fingers " + fa.toString());
            }
        } else {
            FingerprintLog.e(TAG, "Sensor is not ready!!!");
        }
        return fa;
    }

    // Return a list containing all enrolled fingerprint permissions.
    public List<String> getEnrolledPermissions(String appName) {
        FingerprintLog.i(TAG, "getEnrolledPermissions: called");
        int userId = getUserId();

        FingerprintLibraryCommand cmd = mFactory.create(Names.GET_ENROLLED_PERMISSIONS, userId, appName);
        return ((List <String>) enqueueCommand(mSilentClient, cmd));
    }

    // Checks if the sensor is available for registered client.

    public boolean isSensorReady() {
        boolean isReady = false;

        if (mSensorReady) {
            FingerprintLog.i(TAG, "mSensorReady=" + mSensorReady);
            isReady = mSensorReady;
        } else {
            isReady = mImpl.isSensorReady();
            FingerprintLog.i(TAG, "mSensorReady=" + mSensorReady + ", isSensorReady()=" + isReady);
        }

        return isReady;
    }

    /**
     * Returns -3 for an unknown token, 0 when the focused client's command accepted cancellation,
     * and -1 when the record is not focused, has no command, or the command refused.
     */
    public int cancel(IBinder token) {
        int ret = -1;
        String tokenInfo = ValueUtils.simplifyObjectInfo(token);
        FingerprintLog.i(TAG, "cancel: token=" + tokenInfo + " from pid=" + Binder.getCallingPid());

        FingerprintClientRecord record = findClientRecord(token);
        if (null == record) {
            FingerprintLog.e(TAG, "cancel: invalid token(" + tokenInfo + ") was given. return Invalid token");
            ret = -3;
        } else if (mFocusedClient != record) {
            FingerprintLog.e(TAG, "cancel: Given ClientRecord is not FocusedClient, so your cancel request is skipped.");
        } else {
            FingerprintLibraryCommand cmd = record.getCommand();
            if (null == cmd) {
                FingerprintLog.e(TAG, "cancel: Given ClientRecord doesn't have any commands, so your cancel request is skipped.");
            } else {
                if (!cmd.requestCancel()) {
                    FingerprintLog.e(TAG, "cancel: Failed to cancel [" + cmd.commandName + "] command");
                } else {
                    // A cancelled enroll is survey-logged with the finger index stored on the
                    // command.
                    if (cmd.commandName.equals(Names.ENROLL)) {
                        insertSurveyLog("FPEF", Integer.toString(cmd.fingerIndex));
                    }
                    ret = 0;
                }
            }
        }
        return ret;
    }

    /**
     * Enrolls for the user resolved from the caller by getUserId.
     */
    public int enroll(IBinder token, String permissionName, int fingerIndex) {
        return enrollForMultiUser(token, getUserId(), permissionName, fingerIndex);
    }

    // Performs a fingerprint enrollment operation and waits for a finger print event.
    public int enrollForMultiUser(IBinder token, int userId, String permissionName, int fingerIndex) {
        /** Caller must hold permission com.samsung.android.permission.ENROLL_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission. */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);
        int ret = -1;
        String tokenInfo = ValueUtils.simplifyObjectInfo(token);
        FingerprintLog.d(TAG, "enrollForMultiUser: userId=" + userId
            + ", token=" + tokenInfo + ", Idx=" + fingerIndex + ", from pid="
            + Binder.getCallingPid());

        FingerprintClientRecord record = findClientRecord(token);
        if(null == record) {
            FingerprintLog.e(TAG, "enrollForMultiUser: invalid token(" + tokenInfo + ") was given.");
            ret = -1;
        } else {
            // A non-null permission needs an app name from the client spec.
            String appName = record.getAppName();
            if ((null != permissionName) && (null == appName)) {
                FingerprintLog.e(TAG,"enrollForMultiUser: appName may not be null");
                ret = -1;
            } else if ((fingerIndex < 1)
                || (fingerIndex > 20)) {
                FingerprintLog.e(TAG,"enrollForMultiUser: wrong fingerIndex was given");
                ret = -1;
            } else if (!mImpl.isSensorReady()) {
                FingerprintLog.e(TAG, "Sensor is not ready!!!");
                ret = -1;
            } else {
                String ownName = record.getOwnName();
                String stringUserId = ValueUtils.getStringUserId(userId, ownName);
                String newPermName = permissionName;
                // When the client has a non-empty ownName and asks for the unlock permission
                // string, the ownName is stored as the permission instead.
                if (ownName != null && ownName.length() > 0 && permissionName != null && permissionName.compareTo("com.android.settings.permission.unlock") == 0) {
                    newPermName = ownName;
                    FingerprintLog.d(TAG, "Change permissionName from "+permissionName+" to "+newPermName);
                }
                FingerprintLibraryCommand cmd = mFactory.create(Names.ENROLL,
                    stringUserId, appName, newPermName, fingerIndex, ValueUtils.CMD_ENROLL_MODE_DEFAULT);
                Integer result = (Integer) enqueueCommand(record, cmd);
                // Null maps to -1; otherwise the library result is returned, including -2 from
                // enqueueCommand when this record already runs an enroll.
                ret = (null == result ? -1 : result);
            }
        }
        return ret;
    }

    /*Show identify dialog in Fingerprint service process context*/
    private void handleshowIdentifyDialog(Bundle attribute, FingerprintClientRecord record) {
        FingerprintLog.e(TAG, "handleshowIdentifyDialog record=" + record.getClientSpec());
        if(mIdentifyDialogManager != null) {
            mIdentifyDialogManager.closeDialog();
            mIdentifyDialogManager.setClientRecord(attribute, record);
            mIdentifyDialogManager.showDialog();
        } else {
            FingerprintLog.w(TAG, "handleshowIdentifyDialog: mIdentifyDialogManager is null");
            // Without a manager, a new one is built only when the sensor is not ready; creation
            // failures are logged and the call ends without a dialog.
            if(!isSensorReady()) {
                try{
                    if(mIdentifyDialogManager == null) mIdentifyDialogManager = new IdentifyDialogManager(this, mContext);
                    if(mIdentifyDialogManager != null) {
                        mIdentifyDialogManager.closeDialog();
                        mIdentifyDialogManager.setClientRecord(attribute, record);
                        mIdentifyDialogManager.showDialog();
                    }
                }catch(Exception e) {
                    FingerprintLog.e(TAG, "handleshowIdentifyDialog: unable to make dialog", e);
                }
            }
        }
        FingerprintLog.i(TAG, "handleshowIdentifyDialog: Finished");
    }

    /* Listens to ActivityLifecycle of active app */
    @Override
    public void notifyApplicationState(int state, Bundle attrs) {
        FingerprintLog.i(TAG, "notifyApplicationState: called, state: " + state);

        if(state == 1 ||
           state == 4) {
        mH.post(new Runnable() {
            public void run() {
                if (mIdentifyDialogManager != null)
                    mIdentifyDialogManager.closeDialog();
                }
            });
        }
    }

    /*Show identify dialog */
    public int showIdentifyDialog(IBinder token, ComponentName cpname, String what,boolean call) {
        int ret = -3;
        int userId = getUserId();

        if (isKeyGuardLocked(userId)) {
             FingerprintLog.e(TAG, "showIdentifyDialog: KeyGuardLocked!!");
             ret = -1;
        }else {
            String tokenInfo = ValueUtils.simplifyObjectInfo(token);
            FingerprintLog.i(TAG, "showIdentifyDialog: userId=" + userId
                + ", token=" + tokenInfo + ", permissionName=" + what + " from pid=" + Binder.getCallingPid());

            FingerprintClientRecord record = findClientRecord(token);
            if (null == record) {
                FingerprintLog.e(TAG,"showIdentifyDialog: invalid token(" + tokenInfo + ") was given. return Invalid token");
                ret = -3;
            }else if("com.samsung.android.fingerprint.FingerprintIdentifyDialog".equals(record.getAppName()) == false  ) {
                FingerprintLog.e(TAG,"showIdentifyDialog: invalid clientspec:" + record.getAppName());
                ret = -3;
            }else {
                record.setComponentName(cpname);
                Bundle attribute = new Bundle();
                // The call flag travels to the dialog as its "password" attribute.
                attribute.putBoolean("password", call);
                IdentifyDialogObject obj = new IdentifyDialogObject();
                obj.setAttributeAndRecord(attribute,record);
                Message.obtain(mH, H.MSG_IDENITFY_UI, 0, 0, obj).sendToTarget();
                ret = 0;
            }
        }
        return ret;
    }


    /**
     * Builds a fresh client record for the caller without adding it to mTokenMap or mClientList,
     * and passes it with the caller's attribute bundle to the dialog on the handler thread;
     * returns -1 for a null client or a locked keyguard, else 0.
     */
    public int identifyWithDialog(String pkgName,ComponentName cpname,IFingerprintClient client, Bundle attribute) {
        int ret = -1;
        if (null == client) {
            FingerprintLog.e(TAG,"identifyWithDialog: client may not be null.");
            ret = -1;
        }else {
            int userId = getUserId();
            if(isKeyGuardLocked(userId)) {
                FingerprintLog.e(TAG, "identifyWithDialog: KeyGuardLocked!!");
                ret = -1;
            } else {

                IBinder token = client.asBinder();
                String clientInfo = ValueUtils.simplifyObjectInfo(client);
                String tokenInfo = ValueUtils.simplifyObjectInfo(token);
                FingerprintLog.i(TAG,"identifyWithDialog: client=" + clientInfo + " as token=" + tokenInfo +
                    " from pid=" + Binder.getCallingPid());
                FingerprintClientRecord record = new FingerprintClientRecord(
                this, mContext, client, attribute, Binder.getCallingPid());
                FingerprintLog.e(TAG, "identifyWithDialog record=)" + record.getClientSpec());
                record.setComponentName(cpname);
                IdentifyDialogObject obj = new IdentifyDialogObject();
                obj.setAttributeAndRecord(attribute,record);
                Message.obtain(mH, H.MSG_IDENITFY_UI, 0, 0, obj).sendToTarget();
                ret = 0;
            }
        }
        return ret;
    }

    public int identify(IBinder token, String permissionName) {
        FingerprintLog.i(TAG, "identify: called from pid=" + Binder.getCallingPid());
        return identifyForMultiUser(token, getUserId(), permissionName);
    }

    // Performs a fingerprint identify operation and waits for a fingerprint event.
    public int identifyForMultiUser(IBinder token, int userId, String permissionName) {
        /** Identifying against another user's fingers needs the permission that enrolling for one does. */
        if (CHECK_PERMISSION && userId != getUserId())
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);
        int retVal = -1;
        String tokenInfo = ValueUtils.simplifyObjectInfo(token);
        FingerprintLog.i(TAG, "identifyForMultiUser: token=" + tokenInfo + ", userId=" + userId
            + ", permissionName=" + permissionName + " from pid=" + Binder.getCallingPid());

        // VERIFY ARGUMENTS
        FingerprintClientRecord record = findClientRecord(token);
        if (record == null) {
            FingerprintLog.e(TAG, "identifyForMultiUser: invalid token("
                + tokenInfo + ") was given. return Invalid token");
            retVal = -3;
        } else {
            boolean isLocked = isKeyGuardLocked(userId);
            boolean isKioskMode = isKioskModeEnabled(userId);
            // A locked keyguard blocks every client except keyguard clients, unless kiosk mode is
            // on for the caller.
            if (isLocked && !record.isKeyguardClient() && !isKioskMode) {
                FingerprintLog.e(TAG, "keyguard is currently locked");
                retVal = -1;
            } else {
                /*Simultaneous fingerprint scan on main screen and lock screen is not allowed*/
                FingerprintClientRecord focusedClient = mFocusedClient;
                if (focusedClient != null) {
                    if (focusedClient.isKeyguardClient() && isLocked) {
                        FingerprintLibraryCommand focusCmd = focusedClient.getCommand();
                        if (focusCmd != null &&
                            Names.IDENTIFY.equals(focusCmd.commandName)) {
                            FingerprintLog.e(TAG, "Keyguard client is in progress");
                            return -2;
                        }
                    }
                }

                // Lockout applies only to non-keyguard, non-kiosk callers: it triggers when
                // overall failed attempts reached ATTEMPT_OVERALL_MAX or an unlock wait time is
                // still running.
                if (!(record.isKeyguardClient() || isKioskMode) &&
                        (Config.getOverallFailedFingerprintAttempts() >= Config.ATTEMPT_OVERALL_MAX ||
                        Config.getRemaingTimeToUnlock() > 0)
                    ) {
                    FingerprintLog.e(TAG, "Identify Command is not available because of too many failed fingeprint attempts");
                    retVal = 51;
                } else {
                    if (!mImpl.isSensorReady()) {
                        FingerprintLog.e(TAG, "Sensor is not ready!!!");
                        retVal = -1;
                    } else {
                        // EXECUTE COMMAND
                        String ownName = record.getOwnName();
                        String stringUserId = ValueUtils.getStringUserId(userId, ownName);
                        FingerprintLibraryCommand cmd = mFactory.create(Names.IDENTIFY,
                            stringUserId, record, permissionName);
                        Object retObj = enqueueCommand(record, cmd);
                        if(null == retObj) {
                            FingerprintLog.e(TAG, "enqueueCommand result is null");
                            retVal = -1;
                        } else {
                            retVal = (Integer) retObj;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    // Checks if a specific fingerprint permission is enrolled.
    public boolean isEnrolledPermission(String appName, String permissionName) {
        FingerprintLog.d(TAG, "isEnrolledPermission: appName=" + appName
            + ", permissionName=" + permissionName);
        boolean ok = false;
        int userId = getUserId();

        FingerprintLibraryCommand cmd = mFactory.create(Names.IS_ENROLLED_PERMISSION, userId, appName, permissionName);
        Object retObj = enqueueCommand(mSilentClient, cmd);

        if(null == retObj) {
            FingerprintLog.e(TAG, "enqueueCommand result is null");
            ok = false;
        } else {
            ok = (Boolean) retObj;
        }
        return ok;
    }

    // Removes all enrolled fingerprint permissions, which are matched with given parameters.
    public boolean removeEnrolledPermissions(String appName, String permissionName) {
        FingerprintLog.d(TAG, "removeEnrolledPermissions: appName=" + appName + ", permissionName=" + permissionName);
        boolean ok = false;

        /** Caller must hold permission com.samsung.android.permission.ENROLL_FINGERPRINT
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);

        int userId = getUserId();

        FingerprintLibraryCommand cmd = mFactory.create(Names.REMOVE_ENROLLED_PERMISSIONS, userId, appName, permissionName);
        Object retObj = enqueueCommand(mSilentClient, cmd);

        if(null == retObj) {
            FingerprintLog.e(TAG, "enqueueCommand result is null");
            ok = false;
        } else {
            // The library reports success as 0; any other integer becomes false.
            ok = ((Integer) retObj == 0 ? true : false);
        }

        return ok;
    }

    // Remove an enrolled fingerprint permission.
     public boolean removeEnrolledPermission(String appName, String permissionName, int fingerIndex) {
        FingerprintLog.d(TAG, "removeEnrolledPermission: appName=" + appName
            + ", permissionName=" + permissionName + ", fingerIndex=" + fingerIndex);
        boolean ok = false;
        int userId = getUserId();

        /** Caller must hold permission com.samsung.android.permission.ENROLL_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);

        if (null == appName) {
            FingerprintLog.e(TAG, "removeEnrolledPermission: appName may not be null");
        } else if (null == permissionName) {
            FingerprintLog.e(TAG,"removeEnrolledPermission: permissionName may not be null");
        } else if ((fingerIndex >= 11)
            && (fingerIndex <= 20)) {
            FingerprintLog.da(TAG, "removeEnrolledPermission: 2nd enroll is skipped");
            ok = true;
        } else if ((fingerIndex >= 1)
            && (fingerIndex <= 10)) {
            FingerprintLibraryCommand cmd = mFactory.create(Names.REMOVE_ENROLLED_PERMISSION, userId, appName,
                permissionName, fingerIndex);
            Object retObj = enqueueCommand(mSilentClient, cmd);

            if(null == retObj) {
                FingerprintLog.e(TAG, "enqueueCommand result is null");
                ok = false;
            } else {
                ok =  (Boolean) retObj;
            }
        } else {
            FingerprintLog.e(TAG, "removeEnrolledPermission: wrong fingerIndex was given");
        }
        return ok;
    }

    // Remove an enrolled fingerprint.
    public boolean removeEnrolledFinger(int fingerIndex) {
        return removeEnrolledFinger(fingerIndex, null);
    }

    /**
     * Only when ownName is null does a successful removal also delete the stored name and
     * broadcast the removal, passing the bitmask read after the removal so the handler can tell
     * whether any finger remains.
     */
    public boolean removeEnrolledFinger(int fingerIndex, String ownName) {
        FingerprintLog.i(TAG, "removeEnrolledFinger: fingerIndex=" + fingerIndex + ", ownName=" + ownName);
        boolean ok = false;

        /** Caller must hold permission com.samsung.android.permission.ENROLL_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);

        // ownName selects a separate string user id, so removals for a named owner do not touch
        // the caller's own fingers.
        String stringUserId = ValueUtils.getStringUserId(getUserId(), ownName);

        FingerprintLibraryCommand cmd = mFactory.create(Names.REMOVE_ENROLLED_FINGER, stringUserId, fingerIndex);
        Integer result = (Integer) enqueueCommand(mSilentClient, cmd);

        if(null == result) {
          FingerprintLog.e(TAG, "enqueueCommand result is null");
          ok = false;
        } else if (result == 0) {
            if (ownName == null) {
                setIndexName(fingerIndex, null);
                int enrolledFingerNumber = getEnrolledFingers(null);
                requestNotifyFingerRemoved(fingerIndex, enrolledFingerNumber);
            }
            ok = true;
        }
        return ok;
    }

    // Remove all enrolled fingerprints.
    public boolean removeAllEnrolledFingers() {
        return removeAllEnrolledFingers(null);
    }

    // Remove all enrolled fingerprints.
    public boolean removeAllEnrolledFingers(String ownName) {
        FingerprintLog.i(TAG, "removeAllEnrolledFingers: called.");

        boolean ok = false;

        /** Caller must hold permission com.samsung.android.permission.ENROLL_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);

        String stringUserId = ValueUtils.getStringUserId(getUserId(), ownName);
        FingerprintLibraryCommand cmd = mFactory.create(Names.REMOVE_ALL_ENROLLED_FINGERS, stringUserId);
        Integer result = (Integer) enqueueCommand(mSilentClient, cmd);

        if(null == result) {
            FingerprintLog.e(TAG, "enqueueCommand result is null");
            ok = false;
        } else if (result == 0) {
            if (ownName == null) {
                // Clears stored names for indexes 1 to 20 under the caller's resolved user before
                // the reset broadcast.
                for(int i = 1;
                    i < 21; i++) {
                    setIndexName(i, null);
                }
                requestNotifyFingerRemoved(-1, 0);
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Called on the handler after a package uninstall; removes every finger stored under "FPMS_"
     * plus the string id built from the resolved user and package name, and returns false for an
     * empty name, a missing silent client or a non-zero result.
     */
    private boolean removeEnrolledApp(String packageName) {
        FingerprintLog.i(TAG, "removeEnrolledApp");

        /** Caller must hold permission com.samsung.android.permission.ENROLL_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);

        boolean ok = false;
        FingerprintLog.d(TAG, "removeEnrolledApp: package name=" + packageName);

        if ((packageName == null) || (packageName.length() == 0)) {
            FingerprintLog.d(TAG,"removeEnrolledApp: invalid package name");
        } else {
            String stringUserId = "FPMS_"
                + ValueUtils.getStringUserId(getUserId(), packageName);
            FingerprintLibraryCommand cmd = mFactory.create(Names.REMOVE_ALL_ENROLLED_FINGERS, stringUserId);

            if(null == mSilentClient) {
                FingerprintLog.d(TAG,"removeEnrolledApp: Fingerprint msc is not ready");
            } else {
                Integer result = (Integer) enqueueCommand(mSilentClient, cmd);
                if(null == result) {
                    FingerprintLog.e(TAG, "enqueueCommand result is null");
                } else if (result == 0) {
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Called on the handler after a user is removed; negative ids are rejected, otherwise every
     * finger under "FPMS_" plus that user's string id is removed.
     */
    private boolean removeEnrolledUser(int id) {
        FingerprintLog.i(TAG, "removeEnrolledUser");

        /** Caller must hold permission com.samsung.android.permission.ENROLL_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);

        boolean ok = false;
        FingerprintLog.d(TAG, "removeEnrolledUser: user id=" + id);

        if ( id < 0 ) {
            FingerprintLog.d(TAG,"removeEnrolledUser: invalid id");
        } else {
            String stringUserId = "FPMS_" + ValueUtils.getStringUserId(id, null);
            FingerprintLibraryCommand cmd = mFactory.create(Names.REMOVE_ALL_ENROLLED_FINGERS, stringUserId);

            if(null == mSilentClient) {
                FingerprintLog.d(TAG,"removeEnrolledUser: Fingerprint msc is not ready");
            } else {
                Integer result = (Integer) enqueueCommand(mSilentClient, cmd);
                if(null == result) {
                    FingerprintLog.e(TAG, "enqueueCommand result is null");
                } else if (result == 0) {
                    ok = true;
                }
            }
        }
        return ok;
    }

    // Execute given command.
    private Object enqueueCommand(FingerprintClientRecord record, FingerprintLibraryCommand cmd) {
        Object o = null;

        if (null == cmd) {
            FingerprintLog.e(TAG, "enqueueCommand: cmd may not be null.");
        } else if (null == record) {
            FingerprintLog.e(TAG, "enqueueCommand: record may not be null.");
        } else {
            FingerprintLog.d(TAG, "enqueueCommand: cmd=" + cmd.commandName);

            if (cmd.getCommandType() == FingerprintLibraryCommand.COMMAND_TYPE_IMMEDIATE) {
                o = (cmd.execute());
            } else {
                FingerprintLibraryCommand curCmd = record.getCommand();
                if ((curCmd != null) && (curCmd.commandName.equals(cmd.commandName))) {
                    FingerprintLog.e(TAG, "enqueueCommand: " + cmd.commandName + " is already in progress");
                    o = -2; // already in progress.
                } else {
                    // The command is attached before focus moves so that events delivered once
                    // focus changes find it on the record.
                    cmd.setClientRecord(record);
                    record.setCommand(cmd);
                    // Focus may only be staged here if another client's command must first be
                    // cancelled; the new command still runs immediately.
                    setFocusedClient(record);
                    o = (cmd.execute());
                }
            }
        }

        return o;
    }

    /**
     * Notify background clients.
     *
     * @param caller the focused client.
     */
    public void handleNotifyBackgroundClients(FingerprintClientRecord caller) {
        if ((mFocusedClient == null) || (mFocusedClient.getCommand() == null)) {
            FingerprintEvent gev = new FingerprintEvent(10000);
            for(FingerprintClientRecord record : mClientList) {
                if(record.isBackground() && record != caller) {
                    FingerprintLog.d(TAG, "notifyBackgroundClients: Sending event to bacgkround record " + record);
                    record.onEvent(null, gev);
                }
            }
        }
    }

    /**
     * Returns null for a null or unregistered token; the lookup holds the service lock shared with
     * registration and removal.
     */
    private FingerprintClientRecord findClientRecord(IBinder token) {
        FingerprintClientRecord record = null;

        FingerprintLog.lock(TAG, "findClientRecord: LOCK: wait to obtain");

        if (null == token) {
            FingerprintLog.lock(TAG, "findClientRecord: LOCK: released.");
        } else {
            synchronized (this) {
                FingerprintLog.lock(TAG, "findClientRecord: LOCK: obtained.");
                if (mTokenMap.containsKey(token)) {
                    FingerprintLog.lock(TAG, "findClientRecord: LOCK: released.");
                    record = mTokenMap.get(token);
                    return record;
                }
            }
            FingerprintLog.lock(TAG, "findClientRecord: LOCK: released.");
        }
        return record;
    }

    // Registers a new client object and returns the client token.
    public IBinder registerClient(IFingerprintClient client, Bundle clientSpec) {
        IBinder token = null;

        if (null == client) {
            FingerprintLog.e(TAG,"registerClient: client may not be null.");
        } else if (null == clientSpec) {
            FingerprintLog.e(TAG,"registerClient: clientSpec may not be null.");
        } else {
            token = client.asBinder();
            String clientInfo = ValueUtils.simplifyObjectInfo(client);
            String tokenInfo = ValueUtils.simplifyObjectInfo(token);

            FingerprintLog.i(TAG, "registerClient: client=" + clientInfo + " as token="
                + tokenInfo + " from pid=" + Binder.getCallingPid());

            FingerprintLog.lock(TAG, "registerClient: LOCK: wait to obtain.");
            synchronized (this) {
                FingerprintLog.lock(TAG, "registerClient: LOCK: obtained.");
                if (mTokenMap.containsKey(token)) {
                    FingerprintLog.w(TAG, "registerClient: client("
                        + tokenInfo + ") already registered, so attempt to update clientSpec");
                    FingerprintClientRecord record = mTokenMap.get(token);
                    if (null != record) {
                        if (!record.setClientSpecFromBundle(clientSpec)) {
                            FingerprintLog.w(TAG,"registerClient: setClientSpecFromBundle failed.");
                        }
                    }
                } else {
                    FingerprintClientRecord record = new FingerprintClientRecord(
                            this, mContext, client, clientSpec, Binder.getCallingPid());
                    mTokenMap.put(token, record);
                    mClientList.add(record);
                }
            }

            FingerprintLog.lock(TAG, "registerClient: LOCK: released.");
        }

        return token;
    }

    /**
     * True only while the focused client holds a command; says nothing about other clients.
     */
    public boolean hasPendingCommand() {
        FingerprintLog.d(TAG, "hasPendingCommand: called.");
        boolean pendingStatus = false;

        if (null != mFocusedClient) {
            if (null != mFocusedClient.getCommand()) {
                pendingStatus = true;
            }
        }
        return pendingStatus;
    }

    // Unregisters a client object from client registry.
    public boolean unregisterClient(IBinder token) {
        boolean ok = false;
        String tokenInfo = ValueUtils.simplifyObjectInfo(token);

        FingerprintLog.i(TAG, "unregisterClient: token=" + tokenInfo
            + " from pid=" + Binder.getCallingPid());

        if (null == token) {
            FingerprintLog.e(TAG,"unregisterClient: token may noy be null!!!");
        } else {
            FingerprintLog.lock(TAG, "unregisterClient: LOCK: wait to obtain.");
            synchronized (this) {
                FingerprintLog.lock(TAG, "unregisterClient: LOCK: obtained.");
                if (!mTokenMap.containsKey(token)) {
                    FingerprintLog.w(TAG, "unregisterClient: client("
                    + token + ") is not registered!!!");
                    return ok;
                } else {
                    FingerprintClientRecord record = mTokenMap.get(token);
                    record.setCancelState(true);
                    if(mNextFocusedClient == record) mNextFocusedClient = null;
                    FingerprintLibraryCommand cmd = record.getCommand();
                    if (null != cmd) {
                        if (!cmd.requestCancel()) {
                            FingerprintLog.d(TAG, "unregisterClient: Failed to cancel ["
                                + cmd.commandName + "] command");
                        }
                        updateFocusedClient();
                    }

                    record.cleanUp();
                    mTokenMap.remove(token);
                    mClientList.remove(record);
                    ok =true;
                }
            }
            FingerprintLog.lock(TAG, "unregisterClient: LOCK: released.");
        }

        return ok;
    }

    // Start a transaction
    public boolean openTransaction(IBinder token) {
        return true;
    }

    // End a transaction
    public boolean closeTransaction(IBinder token) {
        return true;
    }

    /**
     * Schedules teardown after 1000 ms; removing first means that repeated death reports within
     * that window trigger one cleanup.
     */
    public void onFpDaemonDied() {
        FingerprintLog.e(TAG, "FP daemone died");
        mH.removeMessages(H.MSG_BIND_SENSOR_DAEMON) ;
        mH.sendEmptyMessageDelayed(H.MSG_BIND_SENSOR_DAEMON, 1000);
    }

    // Called immediately after FingerprintEvent is sent from impl.
    public void onEvent(Object evt) {
        Message msg = mH.obtainMessage(H.MSG_FINGER_PRINT_EVENT, evt);
        mH.sendMessage(msg);
    }

    /**
     * Updates the service state from a library event.
     *
     * @param evt the event object.
     */
    public void onPostEvent(Object evt) {
        if (evt == null) {
            FingerprintLog.e(TAG, "onPostEvent: event is null");
            return;
        }

        FingerprintClientRecord focusedClient = mFocusedClient;

        if (focusedClient == null) {
            FingerprintLog.e(TAG, "onPostEvent: mFocusedClient is null.");
            return;
        }

        boolean isVzwApp = false;
        FingerprintEvent fingerEvent = (FingerprintEvent) evt;

        // A focused client with a non-empty ownName skips the added-finger broadcast and most
        // survey logging below.
        isVzwApp = !TextUtils.isEmpty(focusedClient.getOwnName());

        switch(fingerEvent.eventId) {
            // Event 4 with result 0 records the finger index; when a verification happened in this
            // enroll session and isVzwApp is false, indexes up to 10 trigger the added broadcast
            // and higher ones are only survey-logged.
            case 4:
                if (fingerEvent.eventResult == 0) {
                    int finger = fingerEvent.eventData.getInt("fingerIndex", -1);
                    mLatestEnrolledFingerIndex = finger;

                    FingerprintLog.d(TAG, "handleFingerprintEvent: latest enrolled finger Idx: "
                            + mLatestEnrolledFingerIndex);
                    if (mVerificationTypeToEnroll != 0 && !isVzwApp) {
                        /* backup:11~20 */
                        if (mLatestEnrolledFingerIndex <= 10) {
                            requestNotifyFingerAdded(mLatestEnrolledFingerIndex, mVerificationTypeToEnroll);
                        } else {
                            insertSurveyLog("FPEN", Integer.toString(mLatestEnrolledFingerIndex));
                        }
                    }
                } else if (fingerEvent.eventResult == -1) {
                    // Result -1 is survey-logged as a failure unless its status is 8.
                    if (fingerEvent.eventStatus != 8) {
                        insertSurveyLog("FPEF", Integer.toString(fingerEvent.eventData.getInt("fingerIndex", -1)));
                    }
                }
                break;
            // Event 13 always stores image quality; result 0 sets the verification type,
            // survey-logs, resets failed attempts and vibrates for 50 ms, while result -1 with
            // status 11 counts one failed attempt toward lockout.
            case 13:
                mLastImageQuality = fingerEvent.getImageQuality();
                mLastImageQualityMessage = fingerEvent.getImageQualityFeedback();
                if (fingerEvent.eventResult == 0) {
                    // A success during an enroll session marks fingerprint verification; outside a
                    // session it clears any earlier verification type.
                    if (mIsEnrollSession) {
                        mVerificationTypeToEnroll = VERIFICATION_TYPE_FINGERPINT;
                    } else {
                        mVerificationTypeToEnroll = 0;
                    }

                    if (!isVzwApp) {
                        // Status 100 selects a different survey tag for the same success.
                        if (fingerEvent.eventStatus == 100) {
                            insertSurveyLog("FPIP", focusedClient.getPackageName());
                        } else {
                            insertSurveyLog("FPIS", focusedClient.getPackageName());
                        }
                    }
                    Config.resetFailedFingerprintAttempts();

                    Vibrator vib = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vib != null)
                        vib.vibrate(50);
                } else if (fingerEvent.eventResult == -1) {
                    if(fingerEvent.eventStatus != 8
                        && !isVzwApp) {
                        insertSurveyLog("FPIF", focusedClient.getPackageName());
                    }
                    if (fingerEvent.eventStatus == 11) {
                        Config.reportFailedFingerprintAttempts();
                    }
                }
                break;
            case 14:
                // Event 14 only refreshes the stored image quality and feedback.
                mLastImageQuality = fingerEvent.getImageQuality();
                mLastImageQualityMessage = fingerEvent.getImageQualityFeedback();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the handler under mFocusedClientSync; events are dropped when no client is focused
     * or the focused client has no command.
     */
    private void handleFingerprintEvent(Object evt) {
        FingerprintClientRecord focusedClient = mFocusedClient;
        if (null == focusedClient) {
            FingerprintLog.e(TAG,"handleFingerprintEvent: mFocusedClient is null so this event will be skipped.");
        } else {
            FingerprintLibraryCommand focusedCilentCmd = focusedClient.getCommand();
            if (null == focusedCilentCmd) {
                FingerprintLog.e(TAG,"handleFingerprintEvent: mFocusedClient has no command which is running currently, so this event will be skipped.");
            } else {
                focusedCilentCmd.onEvent(evt);
            }
        }
    }


    /**
     * Returns feedback from the latest event 13 or 14 for any caller, whatever ownName is given.
     */
    public String getLastImageQualityMessage(String ownName) {
        return mLastImageQualityMessage;
    }

    public int getLastImageQuality(String ownName) {
        FingerprintLog.i(TAG, "getLastImageQuality:" + mLastImageQuality);
        return mLastImageQuality;
    }

    // get indexed name
    private boolean isEnrolledFinger(int index) {
        int fingers = getEnrolledFingers(null);
        return  ((1 << index & fingers) != 0);
    }

    /**
     * Returns the stored name only for an enrolled index; unenrolled indexes and a null context
     * give null.
     */
    public String getIndexName(int index) {
        String result = null;
        FingerprintLog.i(TAG, "getIndexName: called.");

        if(null == mContext) {
            FingerprintLog.e(TAG,"getIndexName: mContext is null!!!");
        } else if(isEnrolledFinger(index)){
            result = getSPValue(index, mContext);
            FingerprintLog.d(TAG, "getIndexName: idx=" + index + " name=" + result);
        }
        return result;
    }

    /**
     * A null name removes the key; the key is built from the caller's resolved user, so each user
     * keeps separate names.
     */
    public boolean setIndexName(int index, String name) {
        FingerprintLog.i(TAG, "setIndexName: called.");

        /** Caller must hold permission com.samsung.android.permission.ENROLL_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_ENROLL_FINGERPRINT, null);

        boolean ok = false;
        if(null == mContext) {
            FingerprintLog.e(TAG,"setIndexName: mContext is null!!!");
        } else {
            setSPValue(index, name, mContext);
            ok = true;
            FingerprintLog.d(TAG, "setIndexName: idx=" + index + " name=" + name);
        }
        return ok;
    }

    private void setSPValue(int idx, String value, Context context) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(null == value) {
                editor.remove(getSPKey(idx));
        }else {
                editor.putString(getSPKey(idx), value);
        }
        // commit writes synchronously, so the name is persisted before the call returns.
        editor.commit();
    }

    private String getSPValue(int idx, Context context) {
            return mPreferences.getString(getSPKey(idx),null);
    }

    /**
     * Migrates legacy keys that are a single character: if any exist, all preferences are cleared
     * and, for each user with id below 100, the old name of every enrolled finger is rewritten as
     * "userId_index". Example: "3"→"Thumb" with user 0 having finger 3 becomes "0_3"→"Thumb";
     * names of unenrolled fingers are not carried over.
     */
    private void updateFingerprintNames() {
        if (null == mContext) {
            FingerprintLog.i(TAG, "updateFingerprintNames: mContext is null");
        } else {
            if (null == mPreferences) {
                FingerprintLog.i(TAG, "updateFingerprintNames: preferences is null");
            } else {
                Map<String, ?> keys = mPreferences.getAll();
                if (null == keys) {
                    FingerprintLog.i(TAG, "updateFingerprintNames: keys is null");
                } else {
                    // Update preference keys, if needed.
                    boolean needUpdate = false;
                    for(Map.Entry<String, ?> entry : keys.entrySet()) {
                        String idx = entry.getKey();
                        if (idx.length() == 1) {
                            needUpdate = true;
                            break;
                        }
                    }

                    if (needUpdate) {
                        // The entries read by getAll before the clear supply the names for the
                        // rewrite.
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.clear().commit();

                        UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                        List<UserInfo> users = um.getUsers(true);
                        for(UserInfo user : users) {
                            // User ids of 100 and above are skipped during migration.
                            if(user.id < 100) {
                                // Relies on the sensor being ready, which holds because
                                // initSensorInfo is the only caller.
                                ArrayList<Integer> fingers = getEnrolledFingers(user.id, null);
                                if (null != fingers && fingers.size() > 0) {
                                    for(Integer finger : fingers) {
                                        for (Map.Entry<String, ?> entry: keys.entrySet()) {
                                            String idx = entry.getKey();
                                            if (finger.toString().equals(idx)) {
                                                String name = entry.getValue().toString();
                                                editor.putString(user.id + "_" + idx, name);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * Example: user 10 and finger 2 give "10_2", the same format the migration writes.
     */
    private String getSPKey(int idx) {
        String value = getUserId() + "_" + idx;
        return value;
    }

    /**
     * Synchronized on the service; promotes the staged client and clears the stage, leaving no
     * focus when nothing was staged.
     */
    synchronized void updateFocusedClient() {
        FingerprintLog.d(TAG, "updateFocusedClient: mFocusedClient is changed from ["
        + mFocusedClient + "] to [" + mNextFocusedClient + "]");
        mFocusedClient = mNextFocusedClient;
        mNextFocusedClient = null;
    }

    /**
     * If the focused client has a running command, it is asked to cancel: on success the record is
     * staged as next focus, on failure focus stays. With no focused client or no running command
     * focus moves at once.
     */
    void setFocusedClient(FingerprintClientRecord record) {
        Object syncObj = null;
        FingerprintClientRecord focusedClient = mFocusedClient;
        // On the event-delivery thread a fresh lock is used, since that thread already holds
        // mFocusedClientSync; other threads wait for delivery to finish.
        if (mFocusedClientSyncThread == Thread.currentThread()) {
            syncObj = new Object();
        } else {
            syncObj = mFocusedClientSync;
        }
        synchronized (syncObj) {
            if (focusedClient != null) {
                FingerprintLibraryCommand cmd = focusedClient.getCommand();
                if (cmd != null) {
                    FingerprintLog.d(TAG, "setFocusedClient: mFocusedClient Command is " + cmd.commandName);
                    if(cmd.requestCancel()) {
                        if (record != null) {
                            FingerprintLog.d(TAG, "setFocusedClient: mNextFocusedClient is changed from [" + mNextFocusedClient
                                + "] to [" + record + "]");
                            mNextFocusedClient = record;
                        }
                    } else {
                        FingerprintLog.e(TAG, "setFocusedClient: Failed to cancel current command");
                    }
                } else {
                    FingerprintLog.d(TAG, "setFocusedClient: mFocusedClient is changed from [" + focusedClient
                        + "] to [" + record + "]");
                    mFocusedClient = record;
                }
            } else {
                FingerprintLog.d(TAG, "setFocusedClient: mFocusedClient is changed from [" + focusedClient
                    + "] to [" + record + "]");
                mFocusedClient = record;
            }
        }
    }

    // Handles client object died message.
    public void onClientDied(IBinder token, FingerprintClientRecord record) {
        String tokenInfo = ValueUtils.simplifyObjectInfo(token);

        FingerprintLog.d(TAG, "onClientDied: token=" + tokenInfo + ", record=" + record);

        FingerprintLog.lock(TAG, "onClientDied: LOCK: wait to obtain.");
        synchronized (this) {
            FingerprintLog.lock(TAG, "onClientDied: LOCK: obtained.");
            if (mFocusedClient == record) {
                if (null != record.getCommand()) {
                    record.getCommand().requestCancel();
                }

                FingerprintLog.d(TAG, "FOCUS: onClientDied: mFocusedClient is changed from " + mFocusedClient + " to null");
                mFocusedClient = null;
            }

            mClientList.remove(record);
            mTokenMap.remove(token);
        }
        FingerprintLog.lock(TAG, "onClientDied: LOCK: released.");
    }

    /**
     * Fixed "1.2.0" string printed by dump.
     */
    private String getServiceVersion() {
        int major = 1;
        int minor = 2;
        int seq   = 0;

        return String.format(Locale.US, "%d.%d.%d", major, minor, seq);
    }

    /**
     * Requires a ready sensor; the session flag is set only when the notify command returns 0.
     */
    public boolean notifyEnrollBegin() {
        FingerprintLog.i(TAG, "notifyEnrollBegin: called");
        boolean ok = false;
        if (!mImpl.isSensorReady()) {
            FingerprintLog.e(TAG, "notifyEnrollBegin: Sensor is not ready!!!");
        }  else {

            FingerprintLibraryCommand cmd = mFactory.create(Names.NOTIFY, ValueUtils.CMD_NOTIFY_ENROLL_BEGIN);
            Integer result = (Integer) enqueueCommand(mSilentClient, cmd);
            if((null != result) && (result == 0)) {
                mIsEnrollSession = true;
                ok = true;
            }
        }

        return ok;
    }

    /**
     * Runs without a sensor check; only a 0 result ends the session and clears the verification
     * type, so a failed end leaves the session marked open.
     */
    public boolean notifyEnrollEnd() {
        FingerprintLog.i(TAG, "notifyEnrollEnd: called");

        boolean ok = true;

        FingerprintLibraryCommand cmd = mFactory.create(Names.NOTIFY, ValueUtils.CMD_NOTIFY_ENROLL_END);
        Integer result = (Integer) enqueueCommand(mSilentClient, cmd);

        if((null != result) && (result == 0)) {
            mIsEnrollSession = false;
            mVerificationTypeToEnroll = 0;
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Enroll pausing is not supported by this service; both calls only log and return false.
     */
    public boolean pauseEnroll() {
        FingerprintLog.i(TAG, "pauseEnroll: called from pid= " + Binder.getCallingPid());
        return false;
    }

    public boolean resumeEnroll() {
        FingerprintLog.i(TAG, "resumeEnroll: called from pid= " + Binder.getCallingPid());
        return false;
    }

    // Notify authentication session begin to daemon
    @Override
    public boolean notifyAuthSessionBegin() {
        FingerprintLog.i(TAG, "notifyAuthSessionBegin: called");
        boolean ok = false;
        if (!mImpl.isSensorReady()) {
            FingerprintLog.e(TAG, "notifyAuthSessionBegin: Sensor is not ready!!!");
        } else {
            FingerprintLibraryCommand cmd = mFactory.create(Names.NOTIFY, ValueUtils.CMD_NOTIFY_AUTH_SESSION_BEGIN);
            Integer result = (Integer) enqueueCommand(mSilentClient, cmd);
            if((null != result) && (result == 0)) {
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public boolean notifyAuthSessionEnd() {
        FingerprintLog.i(TAG, "notifyAuthSessionEnd: called");

        FingerprintLibraryCommand cmd = mFactory.create(Names.NOTIFY, ValueUtils.CMD_NOTIFY_AUTH_SESSION_END);
        Integer result = (Integer) enqueueCommand(mSilentClient, cmd);
        return ((null != result) && (result == 0));
    }

    public void notifyAlternativePasswordBegin() {
        FingerprintLog.d(TAG, "notifyAlternativePasswordBegin: called");
    }

    /**
     * True only when the int variant returns 0.
     */
    public boolean verifyPassword(IBinder token, String password, String ownName) {
        return (verifyPassword(token, password, ownName, false) == 0);
    }

    /** The ownName is for VZW Certification*/
    public int verifyPassword(IBinder token, String password, String ownName, boolean isFirst) {
        FingerprintLog.d(TAG, "verifyPassword: called from pid=" + Binder.getCallingPid());

        /** Caller must hold permission com.samsung.android.permission.READ_PASSWORD_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_READ_PASSWORD_FINGERPRINT, null);

        int userId = getUserId();

        int retVal = -1;
        boolean val = false;
        boolean isSettingApp = false;
        // The settings-app test uses the client the identify dialog was opened for, not the caller
        // of this method.
        if(mIdentifyDialogManager != null
        && mIdentifyDialogManager.getCallerClient() != null)
            isSettingApp = "com.android.settings".equals(mIdentifyDialogManager.getCallerClient().getPackageName());

        if (!mImpl.isSensorReady()) {
            FingerprintLog.e(TAG,"Sensor is not ready!!!");
            if(!(mIsEnrollSession && isSettingApp)) {
                val = new LockSettings(mContext).checkFingerprintPassword(password, userId);
            }
        } else {
            FingerprintClientRecord record = findClientRecord(token);
            String effectiveOwnName = ownName;
            // An empty ownName falls back to the registered client's ownName, so the check targets
            // the same string user id the client enrolled under.
            if (TextUtils.isEmpty(ownName) && record != null) {
                effectiveOwnName = record.getOwnName();
                FingerprintLog.i(TAG, "verifyPassword: update ownName=" + effectiveOwnName);
            }

            String stringUserId = ValueUtils.getStringUserId(getUserId(), effectiveOwnName);
            FingerprintLibraryCommand cmd = mFactory.create(Names.VERIFY_PASSWORD, stringUserId, password);
            Integer result = (Integer) enqueueCommand(mSilentClient, cmd);

            if(null != result) {
                if (result == 0) {
                    if (record != null) {
                        if (TextUtils.isEmpty(effectiveOwnName)) {
                            insertSurveyLog("FPVP", record.getPackageName());
                        }
                    }
                    val = true;
                } else if (result == 7) {
                    if(!(mIsEnrollSession && isSettingApp)) {
                        val = new LockSettings(mContext).checkFingerprintPassword(password, userId);
                    }
                } else if (result == -4) {
                    retVal = result;
                } else if (record != null) {
                    if (TextUtils.isEmpty(effectiveOwnName)) {
                        insertSurveyLog("FPVF", record.getPackageName());
                    }
                }
            }
        }
        // Any success resets failed attempts; inside an enroll session it also records password
        // verification so the next enrolled finger is broadcast with that type.
        if(val) {
            mVerificationTypeToEnroll = 0;
            if (mIsEnrollSession) {
                mVerificationTypeToEnroll = VERIFICATION_TYPE_PASSWORD;
            }
            Config.resetFailedFingerprintAttempts();
            retVal = 0;
        }
        return retVal;
    }

    /**
     * On a 0 result a password-updated broadcast is queued, and if the cached bitmask shows no
     * enrolled finger, the latest enrolled index is announced as added with type 0, which adds no
     * verificationType extra.
     */
    public boolean setPassword(String password, String ownName) {
        FingerprintLog.d(TAG, "setPassword: called");

        /** Caller must hold permission com.samsung.android.permission.WRITE_PASSWORD_FINGERPRINT.
         * Throws SecurityException exception if caller does not have required permission */
        if (CHECK_PERMISSION)
            mContext.enforceCallingOrSelfPermission(PERMISSION_WRITE_PASSWORD_FINGERPRINT, null);

        boolean ok = false;
        if (!mImpl.isSensorReady()) {
            FingerprintLog.e(TAG, "Sensor is not ready!!!");
        } else {
            String stringUserId = ValueUtils.getStringUserId(getUserId(), ownName);
            FingerprintLibraryCommand cmd = mFactory.create(Names.SET_PASSWORD, stringUserId, password);
            Integer result = (Integer) enqueueCommand(mSilentClient, cmd);

            if ((null != result) && (result == 0)) {
                requestNotifyFingerPasswordUpdated();
                if (mEnrolledFingerCount == 0) {
                    requestNotifyFingerAdded(mLatestEnrolledFingerIndex, 0);
                }
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Requires the DUMP permission; prints versions and the failure count, and, when a library
     * exists, focus, client records, library state and stored preferences.
     */
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (mContext.checkCallingPermission(android.Manifest.permission.DUMP)
                != PackageManager.PERMISSION_GRANTED) {
            pw.println("Permission Denial: can't dump FingerprintManagerService from from pid="
                    + Binder.getCallingPid()
                    + ", uid=" + Binder.getCallingUid()
                    + " without permission " + android.Manifest.permission.DUMP);
            return;
        }

        pw.println("FingerprintManagerService");
        pw.println("===========================================================================");
        pw.println("Service Version : " + getServiceVersion());

        pw.println("Impl Version : " + mImplVersion);

        pw.println("Lirbary Version : " + mLibraryVersion);
        pw.println("Count of initialization fails : " + mSensorChecker.getFailedCount());

        if (null == mImpl) {
            pw.println("No specific fingerprint library implementation exists.");
        } else {
            // Calling identity is cleared while dumping and restored at the end of this branch.
            final long origId = Binder.clearCallingIdentity();

            pw.println();
            pw.println("  Focused Client: " + mFocusedClient);
            if (null != mFocusedClient) {
                FingerprintLibraryCommand command = mFocusedClient.getCommand();
                if (null != command) {
                    pw.println("    Running command { name=" + command.commandName + " }");
                }
            }
            pw.println();

            pw.println("  Active client records:");
            if ((null == mClientList) || (mClientList.size() == 0)) {
                pw.println("    None.");
                pw.println();
            } else {
                int index = 1;
                Iterator<FingerprintClientRecord> iterator = mClientList.iterator();
                while(iterator.hasNext()) {
                    pw.print("  * Client #" + index + ": ");
                    FingerprintClientRecord record = iterator.next();
                    record.dump(pw);
                    index++;
                }
            }

            mImpl.dump(pw);
            pw.println();

            if (null != mPreferences) {
                StringBuilder infoPref = new StringBuilder();
                StringBuilder infoFingerList = new StringBuilder();
                Map<String, ?> sharedMap = mPreferences.getAll();
                infoPref.append('\n');
                Set<String> keys = sharedMap.keySet();

                for (String key : keys){
                    // Keys starting with "pref_" go to their own block only in debug logging
                    // builds; otherwise every key is listed with the finger names.
                    if(key.startsWith("pref_") && FingerprintLog.DEBUG) {
                        infoPref.append(" > " + key + ": " + sharedMap.get(key));
                        infoPref.append('\n');
                    }else {
                        infoFingerList.append(" > " + key + ": " + sharedMap.get(key));
                        infoFingerList.append('\n');
                    }
                }
                pw.println(infoPref.toString());
                pw.println(infoFingerList.toString());
            }


            pw.println();

            pw.flush();
            Binder.restoreCallingIdentity(origId);
        }
    }

    /**
     * Always returns null for any input.
     */
    public byte[] process(IBinder token, String permissionName, byte[] data) {
        return null; // Not Supported
    }

    // Start fido process
    public byte[] processFIDO(IBinder token, String packageName, String permissionName, byte[] data) {
        byte[] r_data = null;
        int userId = getUserId();
        String tokenInfo = ValueUtils.simplifyObjectInfo(token);
        FingerprintLog.d(TAG, "processFIDO: userId=" + userId + ", token="
            + tokenInfo + ", permissionName=" + permissionName + " from pid=" + Binder.getCallingPid());

        // VERIRY ARGUMENTS
        FingerprintClientRecord record = findClientRecord(token);
        if(null == record) {
            FingerprintLog.e(TAG, "processFIDO: invalid token(" + tokenInfo + ") was given.");
        } else {
            boolean isAllowed = true;
            if(!FingerprintLog.DEBUG) isAllowed = isFidoSignature();

            if(!isAllowed) {
                FingerprintLog.e(TAG,"processFIDO: Not allowed to use processFIDO");
                throw new SecurityException("Permission Denial, Not allowed to use processFIDO");
            }
            else if (!mImpl.isSensorReady()) {
                FingerprintLog.e(TAG, "processFIDO: Sensor is not ready!!!");
            } else if((data == null) ||  ((data != null) && (data.length == 0))){
                FingerprintLog.e(TAG,"processFIDO: invalid data");
            }else {
                // EXECUTE COMMAND
                FingerprintLog.d(TAG, "processFIDO: requestData=" + new String(data,Charset.forName("UTF-8")));
                FingerprintLibraryCommand cmd = mFactory.create(Names.PROCESS_FIDO,
                    userId, record.getAppName(), permissionName, data);
                Object retObj = enqueueCommand(record, cmd);

                r_data = (byte[])retObj;
            }
        }
        return r_data;
    }

    /**
     * Grants access when the caller holds the processing permission; otherwise compares SHA-256
     * hex digests of the signing certificates of the caller uid's first package against fixed
     * lists, with a separate digest for one package name. Errors during lookup end as false.
     */
    private boolean isFidoSignature() {
        boolean ok ;

        if (mContext.checkCallingPermission(Manifest.permission.REQUEST_PROCESS_FIDO) == PackageManager.PERMISSION_GRANTED) {
            FingerprintLog.d(TAG, "isFidoSignature: GRANTED for FIDO permission");
            ok = true;
        } else {
            String[] presets = {
                "786f6d842e7017f0bbbd9f67f88af54e5bcd038b70c35afe813dd6f1cb852866",
                "c56f2444887926c42c74f164923be50e179d40a0dd03979718b68e617916ef6f",
                "fc905761bb85ec5733e8ca2e27bfc327f73d83bc9c495f457e6e550a1866796d",
                "08af8b5ea703ab3460efd6948e5a8943b95913e70d66f5988dc802e0d72affa3",
                "a707aa388c0068a3ba1e8da0cd129f4a903675d49ad7082f07ab4f2a094d4a5e",
                "b0f28302dd7b64d991639c122eebbdcb3bd97f85535e7b020267f1c7ea3ac076"
            };
            ok = false;

            try {
                int uid = Binder.getCallingUid();
                PackageManager pm = mContext.getPackageManager();
                String[] packagenames = pm.getPackagesForUid(uid);
                // An empty package list returns false; a null one throws inside the try and also
                // ends as false.
                if(packagenames.length == 0){
                    FingerprintLog.e(TAG, "isFidoSignature: Invailed package name");
                    return false;
                }
                // Only the first package of a shared uid supplies the certificates that are
                // compared.
                PackageInfo pi = pm.getPackageInfo(packagenames[0], PackageManager.GET_SIGNATURES);
                boolean isLegacyMfacClient = false;
                /** Backward compatibility for the legacy client */
                final String legacyPreset = "e644981a852cc131a4df6d00c182fa07887082d4e02ddfc6242c8e9962f06558";
                final String legacyPkgName = "com.noknok.android.framework.service";
                for (String pkg : packagenames) {
                    FingerprintLog.d(TAG, "isFidoSignature:" + pkg);
                    if (legacyPkgName.equals(pkg)) {
                        isLegacyMfacClient = true;
                    }
                }

                // The single-digest list applies only when the uid includes the named package;
                // otherwise only the main list is checked.
                if (isLegacyMfacClient) {
                    for (Signature sig : pi.signatures) {
                        String hash = getSignatureHash(sig.toByteArray());
                        if (legacyPreset.equals(hash)) {
                            FingerprintLog.i(TAG, "isFidoSignature: legacy client");
                            return true;
                        }
                    }
                }

                for (Signature sig : pi.signatures) {
                    byte[] byteArray = sig.toByteArray();
                    String hash = getSignatureHash(byteArray);
                    for (String presetone : presets) {
                        if (presetone.equals(hash)) {
                            FingerprintLog.i(TAG, "isFidoSignature: true");
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                FingerprintLog.e(TAG, "isFidoSignature: " + e);
            }
        }
        return ok;
    }

    /**
     * Returns the SHA-256 of the bytes as lowercase hex, or null if the algorithm is unavailable.
     */
    private String getSignatureHash(byte[] arr) {
        String result = null;

        try {
            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            byte[] byteData;
            sh.update(arr);
            byteData = sh.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits before dropping the first, so each byte
                // gives exactly two: 0x0a becomes "10a", then "0a"; a SHA-256 digest gives 64
                // characters.
                sb.append(Integer.toString((byteData[i]&0xff)+0x100, 16).substring(1));
            }

            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        FingerprintLog.d(TAG, "getSignatureHash: " + result);
        return result;
    }

    /**
     * Starts from the calling uid's user, switches to the current foreground user whenever that is
     * not the owner, then maps to the parent id when persona info reports version "2.0". Example:
     * a call from user 0 while user 10 is in front resolves to 10.
     */
    private int getUserId() {
        int userId = UserHandle.getUserId(Binder.getCallingUid());
        int currentUserId = ActivityManager.getCurrentUser();

        if (currentUserId != UserHandle.USER_OWNER) {
            userId = currentUserId;
        }

        Bundle knoxInfo = PersonaManager.getKnoxInfo();
        if(knoxInfo!= null) {
            if("2.0".equals(knoxInfo.getString("version"))) {
                if(mPersonaManager == null) {
                    mPersonaManager = (PersonaManager) mContext.getSystemService("persona");
                }
                if(mPersonaManager!= null) {
                    userId = mPersonaManager.getParentId(userId) ;
                } else {
                    FingerprintLog.e(TAG, "getUserId: Illegal access to Persona.");
                }
            }
        }
        return userId;
    }

    /**
     * Queries the persona manager with the calling uid's user, only when persona info reports
     * version "2.0"; otherwise false.
     */
    private boolean isKioskModeEnabled(int userId) {
        boolean retVal = false;
        Bundle knoxInfo = PersonaManager.getKnoxInfo();
        if(knoxInfo != null) {
            if("2.0".equals(knoxInfo.getString("version"))) {
                if(mPersonaManager == null) {
                    mPersonaManager = (PersonaManager) mContext.getSystemService("persona");
                }
                if(mPersonaManager != null) {
            retVal = mPersonaManager.isKioskModeEnabled(UserHandle.getUserId(Binder.getCallingUid())) ;
        }
            }
            FingerprintLog.w(TAG, "isKioskModeEnabled return :" + retVal);
        }
        return retVal;
    }

    public String getSensorServiceVersion() {
        FingerprintLog.d(TAG, "getSensorServiceVersion " + mLibraryVersion);
        return mLibraryVersion;
    }

    public boolean isEnrollSession() {
        return mIsEnrollSession;
    }

    public IdentifyDialogManager getIdentifyDialogManager() {
        return mIdentifyDialogManager;
    }

    /**
     * Sends an explicit broadcast to one provider package carrying the tag and extra as
     * ContentValues, only when survey mode is enabled.
     */
    private void insertSurveyLog(String feature, String extra) {
        FingerprintLog.i(TAG, "insertSurveyLog: " + isEnableSurveyMode + ", " + feature + ", " + extra);

        if (isEnableSurveyMode) {
            ContentValues cv = new ContentValues();
            cv.put("app_id", "com.samsung.android.fingerprint.service");
            cv.put("feature", feature);
            cv.put("extra", extra);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            broadcastIntent.putExtra("data", cv);
            broadcastIntent.setPackage("com.samsung.android.providers.context");

            if (mContext != null) {
                mContext.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * False for an empty ownName or a null context. A system app is granted at once; for other
     * apps, when the feature flag is on, the content-provider authorization check can grant
     * access, and otherwise the call ends with false.
     */
    public boolean isVZWPermissionGranted (String ownName) {
        boolean ok = false;
        FingerprintLog.i(TAG, "isVZWPermissionGranted: called");

        if (mContext == null) {
            FingerprintLog.i(TAG, "isVZWPermissionGranted: mContext is null");
        } else if (TextUtils.isEmpty(ownName)) {
            FingerprintLog.i(TAG, "isVZWPermissionGranted: ownName is empty");
        } else {
            int uid = Binder.getCallingUid();
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo;
            String [] callingPackageName = packageManager.getPackagesForUid(uid);
            // Only the first package of the calling uid is examined.
            FingerprintLog.d(TAG, "isVZWPermissionGranted: callingPackageName=" + callingPackageName[0]);
            try {
                packageInfo = packageManager.getPackageInfo(callingPackageName[0], 0);
            } catch (PackageManager.NameNotFoundException e) {
                FingerprintLog.e(TAG, "isVZWPermissionGranted: package not found");
                return false;
            }

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                ok = true;
            } else {
                if (CscFeature.getInstance().getEnableStatus("CscFeature_Common_SupportHuxAvs")) {
                    boolean auth = isPackageAVSAuthorized(callingPackageName[0], "VZWBIO");
                    FingerprintLog.d(TAG, "isVZWPermissionGranted: auth="+auth);
                    if(auth) {
                        return true;
                    }
                }

                // Package queries run with the service's identity, restored in finally even when a
                // lookup throws.
                long id = Binder.clearCallingIdentity();
                try {
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ) {
                    FingerprintLog.d(TAG, "isVZWPermissionGranted: FLAG_SYSTEM  is null");

                    } else {
                        FingerprintLog.d(TAG, "isVZWPermissionGranted: It is a preloaded application");
                        Bundle bundle = packageManager.getApplicationInfo(callingPackageName[0], PackageManager.GET_META_DATA).metaData;
                        if (bundle == null) {
                            FingerprintLog.d(TAG, "isVZWPermissionGranted: This preloaded application does not have the meta-data tag.");
                            return false;
                        } else {
                            String grantedByDefault =  bundle.getString("vzwapi");
                            FingerprintLog.d(TAG, "isPackageAVSAuthorized: metadata=" + grantedByDefault);
                            if (grantedByDefault != null) {
                                if (grantedByDefault.equals("") || grantedByDefault.equals("VerizonDefinedPermission")) {
                                    FingerprintLog.d(TAG, "Its a preloaded application with metadata " + grantedByDefault);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    FingerprintLog.e(TAG, e.getMessage());
                } finally {
                    Binder.restoreCallingIdentity(id);
                }
                FingerprintLog.d(TAG, "isVZWPermissionGranted: It is neither a preloaded app nor a post loaded app with correct signature");

            }
        }
        return ok;
    }

        /**
     * This function is to get the authorization of Verizon API.
     * @param packageName - String, Package name for the caller app.
     * @param api         - String, The specific Verizon fingerprint API
     * @return result     - true: Verizon FP API is authorized to access.
     *                    - false: else
     */
    private boolean isPackageAVSAuthorized(String packageName, String api) {
        boolean result = false;

        FingerprintLog.i(TAG, "isPackageAVSAuthorized: called packageName="+packageName+", API="+api);
        if (!TextUtils.isEmpty(api) && !TextUtils.isEmpty(packageName)) {
            Cursor apiCursor = null;
            try {
                ContentResolver resolver = mContext.getContentResolver();
                final Uri CONTENT_URI = Uri.parse("content://com.verizon.vzwavs.provider/apis");
                apiCursor = resolver.query(CONTENT_URI, null, packageName, null, null);
                if (apiCursor != null && apiCursor.moveToFirst()) {
                    String apis = apiCursor.getString(0);
                    FingerprintLog.d(TAG, "cursor is " + apis);
                    result = apis.contains(api);
                } else {
                    FingerprintLog.d(TAG, "cursor is null");
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if( apiCursor != null ) apiCursor.close();
            }

            FingerprintLog.da(TAG, "isPackageAVSAuthorized: result="+result);
        }
        return result;
    }

    /**
     * Returns the library's ids for the resolved user and ownName, or null when the sensor is not
     * ready or the command returns null.
     */
    public String[] getFingerprintIds(String ownName, String tunnel) {
        String result[];
        if (!mImpl.isSensorReady()) {
            FingerprintLog.e(TAG, "Sensor is not ready!!!");
            result = null;
        } else {
            String stringUserId = ValueUtils.getStringUserId(getUserId(), ownName);

            FingerprintLibraryCommand cmd = mFactory.create(Names.GET_FINGERPRINT_IDS, stringUserId);
            Object retObj = enqueueCommand(mSilentClient, cmd);

            if(null == retObj) {
                FingerprintLog.e(TAG, "enqueueCommand result is null");
                result = null;
            } else {
                result = ((String[]) retObj);
                if (FingerprintLog.DEBUG) {
                    int index = 1;
                    for (String id : result) {
                        FingerprintLog.d(TAG, "getFingerprintIds: idx=" + (index++) + ", id" + id);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns one id for the given finger index, or null when the sensor is not ready or the
     * command returns null.
     */
    public String getFingerprintIdByFinger(int fingerindex, String ownName, String tunnel) {
        String result = null;

        if (!mImpl.isSensorReady()) {
            FingerprintLog.e(TAG, "Sensor is not ready!!!");
        } else {
            String stringUserId = ValueUtils.getStringUserId(getUserId(), ownName);

            FingerprintLibraryCommand cmd = mFactory.create(Names.GET_FINGERPRINT_ID_BY_FINGER, stringUserId, fingerindex);
            Object retObj = enqueueCommand(mSilentClient, cmd);

            if(null == retObj) {
                FingerprintLog.e(TAG, "enqueueCommand result is null");
            } else {
                result = ((String) retObj);
                FingerprintLog.d(TAG, "getFingerprintIdByFinger: fingerIndex="
                    + fingerindex + ", id=" + result);
            }
        }
        return result;
    }

    /**
     * Runs through the silent client and returns the library's count as an int.
     */
    public int getEnrollRepeatCount() {
        FingerprintLibraryCommand cmd = mFactory.create(Names.GET_ENROLL_REPEAT_COUNT);
        Integer result = (Integer)enqueueCommand(mSilentClient, cmd);
        FingerprintLog.i(TAG, "getEnrollRepeatCount: result count=" + result);
        return result;
    }

    public String getSensorInfo() {
        return null;
    }

    public String getDaemonVersion() {
        return null;
    }

    /**
     * Not supported here: fixed null or -1 results for every input.
     */
    public String[] getUserIdList() { return null; }
    public int verifySensorState(int mode, int moduleVendor, int keyId, int challenge, int toufhMode) {return -1; }
    public int request(int cmdId, int param) { return -1; }

    /**
     * False when the device property starts with any of the listed prefixes, true for all other
     * devices.
     */
    public boolean isSupportFingerprintIds() {
        String deviceName = SystemProperties.get("ro.product.device");
        boolean supportFingerprintIds = !(deviceName.startsWith("klte") || deviceName.startsWith("k3g")
                || deviceName.startsWith("kmini") || deviceName.startsWith("chagall")
                || deviceName.startsWith("klimt") || deviceName.startsWith("slte")
                || deviceName.startsWith("lentislte")
                || deviceName.startsWith("kccat6")
                || deviceName.startsWith("hestialte"));

        FingerprintLog.i(TAG, "isSupportFingerprintIds: deviceName : "
            + deviceName + ", mSupportFingerprintIds : " + supportFingerprintIds);
        return supportFingerprintIds;
    }

    /**
     * Lets code outside the instance set the readiness flag that isSensorReady and
     * handleCheckSensorReady read.
     */
    public static void setSensorReady(boolean isReady) {
        mSensorReady = isReady;
    }

    /**
     * Carries the attribute bundle and client record together in a handler message object for
     * MSG_IDENITFY_UI.
     */
    private static class IdentifyDialogObject{
        private Bundle mBundle;
        private FingerprintClientRecord mRecord;

        public IdentifyDialogObject setAttributeAndRecord(Bundle data, FingerprintClientRecord record ){
            mBundle = data;
            mRecord = record;
            return this;
        }

        public Bundle getAttribute(){
            return mBundle;
        }

        public FingerprintClientRecord getRecord() {
            return mRecord;
        }
    }
}
