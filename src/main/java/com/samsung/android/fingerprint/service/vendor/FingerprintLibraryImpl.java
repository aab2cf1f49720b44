/*
 * Adapts a vendor fingerprint library to the service's generic command framework and turns its
 * numeric results and events into generic ones through FingerprintValues. Each operation is a
 * FingerprintLibraryCommand field built as an anonymous class, and the constructor registers all
 * of these fields with the factory by reflection. Synchronous and immediate commands call the
 * proxy in doCommand and return a mapped result. Enroll, identify and lock stay running after
 * doCommand and finish later, enroll and identify on vendor events fed to their onEvent. Commands
 * share the proxy, the permission database, the enroll-session flags and the too-short counter,
 * and registerListener must run before events can reach the service listener.
 */
package com.samsung.android.fingerprint.service.vendor;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;
import android.os.Vibrator;
import android.util.SparseArray;

import com.android.internal.widget.LockPatternUtils;
import com.samsung.android.fingerprint.service.FingerprintDBAdapter;
import com.samsung.android.fingerprint.service.FingerprintLibraryCommand;
import com.samsung.android.fingerprint.service.FingerprintLibraryCommand.Names;
import com.samsung.android.fingerprint.service.FingerprintLibraryCommandFactory;
import com.samsung.android.fingerprint.service.FingerprintLibraryImplAbstractClass;
import com.samsung.android.fingerprint.service.FingerprintLibraryListener;
import com.samsung.android.fingerprint.service.FingerprintManagerService;
import com.samsung.android.fingerprint.service.R;
import com.samsung.android.fingerprint.service.util.FingerprintLog;
import com.samsung.android.fingerprint.service.util.ValueUtils;
import com.validity.fingerprint.EnrollCaptureStatus;
import com.validity.fingerprint.Fingerprint;
import com.validity.fingerprint.FingerprintBitmap;
import com.validity.fingerprint.FingerprintCore;
import com.validity.fingerprint.FingerprintEvent;
import com.validity.fingerprint.IdentifyResult;
import com.validity.fingerprint.SensorInfo;
import com.validity.fingerprint.VcsAddInfo;
import com.validity.fingerprint.VcsByteArray;
import com.validity.fingerprint.VcsInt;
import com.validity.fingerprint.VcsStringArray;
import com.validity.fingerprint.VcsTemplateIds;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the vendor EventListener so that the library calls onEvent below once
 * registerListener has registered this object.
 */
public class FingerprintLibraryImpl extends FingerprintLibraryImplAbstractClass implements FingerprintCore.EventListener {
    private static final String TAG = "ValidityFingerprintLibraryImpl";
    /**
     * Returned as is by getImplVersion, unlike mLibraryVersion, which comes from the library
     * itself.
     */
    private static final String VALIDITY_FINGERPRINT_LIBRARY_IMPL_VER = "4_6_503_1";
    /**
     * Read once from the proxy in the constructor; dump does not use it, but getLibraryVersion
     * returns it and isTZLib parses it.
     */
    private final String mLibraryVersion;
    private Context mContext;
    /**
     * Vendor proxy that every library call goes through; cleanUp sets it to null, and commands
     * that dereference it afterwards would throw.
     */
    private FingerprintProxy mFingerprint;
    /**
     * Receives forwarded vendor events and the generic onPostEvent results; cleanUp sets it to
     * null as well.
     */
    private FingerprintLibraryListener mListener;
    /**
     * Makes sure the vendor registration and request(12) in registerListener happen on the first
     * successful call only.
     */
    private boolean mListenerRegistered = false;
    /**
     * Cached vendor security level; -1 makes the first identify call setSecurityLevel unless the
     * mapped level is itself -1.
     */
    private int mLastValiditySecurityLevel = -1;
    /**
     * Main-looper handler on which identify posts and removes its timeout runnable.
     */
    private Handler mHandler;
    private FingerprintLog mFingerprintLog = null;
    private LockPatternUtils mLockPatternUtils;
    /**
     * Set by a successful identify, verifyPassword or setPassword while an enroll session is open;
     * the finger removal commands require it.
     */
    private boolean mIsVerifiedInEnrollSession = false;
    /**
     * Opened and closed only by a successful notify with the matching notify types.
     */
    private boolean mIsEnrollSession = false;
    /**
     * Consecutive too-short count shared by enroll and identify, so bad swipes in either add to
     * the same total.
     */
    private int mCntOfTooShort = 0;
    /**
     * Filled from event 428 in onEvent and printed by dump only when present.
     */
    private SensorInfo mDeviceInfo = null;

    /**
     * Base for commands built with COMMAND_TYPE_IMMEDIATE; cancelling always reports success
     * without touching the library, and completion needs no notification.
     */
    public abstract class ImmediateCommand
    extends FingerprintLibraryCommand {
        public ImmediateCommand(String commandName, String parseInfo) {
            super(commandName, parseInfo, COMMAND_TYPE_IMMEDIATE);
        }

        @Override
        public boolean requestCancel() {
            return true;
        }

        @Override
        public void notifyCommandCompleted() {
        }
    }

    /**
     * Base for synchronous commands that call the library; cancelling first stops the library
     * operation if the base class has not marked the command completed.
     */
    public abstract class ValiditySyncCommand
    extends FingerprintLibraryCommand {
        public ValiditySyncCommand(String commandName, String parseInfo) {
            super(commandName, parseInfo);
        }

        @Override
        public boolean requestCancel() {
            if (!this.mCompleted) {
                FingerprintLog.d(TAG, "cancel() in ValiditySyncCommand.requestCancel");
                mFingerprint.cancel();
            }
            return super.requestCancel();
        }
    }

    /**
     * Asynchronous enrollment; doCommand starts the capture and the result arrives later through
     * onEvent, which completes the command only once both the completion event and a result have
     * been seen.
     */
    FingerprintLibraryCommand enroll = new FingerprintLibraryCommand(Names.ENROLL, "0=stringUserId:1=appName:2=permissionName:3=fingerIndex:4=enrollMode", FingerprintLibraryCommand.COMMAND_TYPE_ASYNCHRONOUS){
        // True only after the library accepted the enroll call, and cleared once the command
        // completes or is cancelled.
        private boolean isRunning = false;
        private boolean isFirstEvent = true;
        // Set by event 13; the command cannot complete before it.
        private boolean isCompleted = false;
        // Set once a final success or failure has been sent; cleared again when a sensor removal
        // turns a failure into a wait.
        private boolean isResulted = false;
        private boolean isStarted = false;
        // Set when failure data 360 arrives, so that event 3 later ends the command with status 7.
        private boolean isSensorRemoved = false;
        // Bad swipe total of the previous status event; an unchanged total means the latest swipe
        // was accepted.
        private int mCntPrevBadSwipe = 0;
        // Success event 421 that arrived before completion event 13 and is replayed by the
        // trailing check.
        private Object pendingEvent = null;
        // Last vendor image quality, used by case 45 when its event carries no quality of its own.
        private int validityImageQuality = 0;

        @Override
        public Object doCommand() {
            // Generic finger index is split into vendor app data and a vendor finger index before
            // the call.
            String vAppData = FingerprintValues.Generic2Validity.getAppData(this.fingerIndex);
            int vIndex = FingerprintValues.Generic2Validity.getFingerIndex(this.fingerIndex);
            StringBuilder sb = new StringBuilder(128).append("enroll: ");
            // Debug builds log the app name and app data; other builds log only the user id and
            // index.
            if (FingerprintLog.DEBUG) {
                sb.append("stringUserId=").append(this.stringUserId).append(", appName=").append(this.appName).append(", appData=").append(vAppData).append(", fingerIndex=").append(vIndex);
            } else {
                sb.append("sid=").append(this.stringUserId).append(", i=").append(vIndex);
            }
            FingerprintLog.da(TAG, sb.toString());
            // Each run starts a new log file and records its arguments so that the events logged
            // below can be matched to it.
            if (mFingerprintLog != null) {
                mFingerprintLog.createLogFile();
                mFingerprintLog.logToFile(this.dumpArgumentValues());
            }
            int result = mFingerprint.enroll(this.stringUserId, vAppData, vIndex, FingerprintValues.Generic2Validity.getEnrollMode(this.enrollMode));
            // Only an accepted call marks the command running; otherwise requestCancel does
            // nothing and the completion check in onEvent never fires.
            if (result == 0) {
                this.isRunning = true;
            }
            return FingerprintValues.Validity2Generic.getResult(result);
        }

        @Override
        public boolean requestCancel() {
            boolean cancelled = false;
            if (this.isRunning) {
                FingerprintLog.i(TAG, "cancel() in enroll.requestCancel");
                if (mFingerprint.cancel() == 0) {
                    this.notifyCommandCompleted();
                    this.isRunning = false;
                    cancelled = true;
                }
            }
            return cancelled;
        }

        @Override
        public boolean onEvent(Object evt) {
            // Events reach this handler as vendor FingerprintEvent objects; the cast throws on
            // anything else.
            FingerprintEvent vev = (FingerprintEvent)evt;
            if (mFingerprintLog != null) {
                mFingerprintLog.logToFile("Enroll.onEvent: " + FingerprintValues.Validity2Generic.eventIdToString(vev.eventId) + ", " + FingerprintValues.Validity2Generic.objectToString(vev.eventId, vev.eventData));
            }
            switch (vev.eventId) {
                // Event 3 matters only after a sensor removal; it then sends the final enroll
                // failure (type 4, status 7), which also lets the command complete.
                case 3: {
                    if (!this.isSensorRemoved) break;
                    com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(4);
                    genev.eventResult = -1;
                    genev.eventStatus = 7;
                    this.isResulted = true;
                    this.isSensorRemoved = false;
                    this.deliverEventToClient(genev);
                    mListener.onPostEvent(genev);
                    break;
                }
                // Generic event 1 is sent once per command object, on the first event 8.
                case 8: {
                    if (!this.isFirstEvent) break;
                    this.deliverEventToClient(1);
                    this.isFirstEvent = false;
                    break;
                }
                // Generic event 2 is sent once per capture attempt, because events 32, 45 and 49
                // reset isStarted, and it is held back once a result has been sent.
                case 11: {
                    if (this.isStarted) break;
                    this.isStarted = true;
                    if (this.isResulted) break;
                    this.deliverEventToClient(2);
                    break;
                }
                // If a success is already pending, marking the result here lets the trailing check
                // replay it and complete in the same call.
                case 13: {
                    this.isCompleted = true;
                    if (this.pendingEvent == null) break;
                    this.isResulted = true;
                    break;
                }
                case 16: {
                    this.validityImageQuality = 0;
                    break;
                }
                // Keeps the bitmap quality so that a later bad capture without quality data can
                // still report it.
                case 17: {
                    if (vev.eventData == null) break;
                    FingerprintBitmap fb = (FingerprintBitmap)vev.eventData;
                    if (fb == null) break;
                    this.validityImageQuality = fb.quality;
                    break;
                }
                // Per-swipe progress: for example totalSwipes 5 and badSwipes 2 report progress 3,
                // and badSwipes equal to the previous total means this swipe counted.
                case 32: {
                    this.isStarted = false;
                    EnrollCaptureStatus status = (EnrollCaptureStatus)vev.eventData;
                    int imgQuality = FingerprintValues.Validity2Generic.getImageQuality(status.imageQuality);
                    // An accepted swipe breaks the too-short run and gives a 50 ms vibration as
                    // feedback.
                    if (status.badSwipes == this.mCntPrevBadSwipe) {
                        mCntOfTooShort = 0;
                        Vibrator vib = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vib != null) {
                            vib.vibrate(50L);
                        }
                    }
                    com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(3);
                    genev.eventData.putInt("badSwipes", status.badSwipes);
                    // Updated after the comparison above so that the next status event is measured
                    // against this one.
                    this.mCntPrevBadSwipe = status.badSwipes;
                    genev.eventData.putInt("imageQuality", imgQuality);
                    genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(imgQuality));
                    genev.eventData.putInt("progress", status.totalSwipes - status.badSwipes);
                    genev.eventData.putInt("templateResult", status.templateResult);
                    genev.eventData.putInt("totalSwipes", status.totalSwipes);
                    this.deliverEventToClient(genev);
                    break;
                }
                // Reports a rejected capture as a non-final type 3 event with status 20, using the
                // event's Integer quality when it has one and the last bitmap quality otherwise.
                case 45: {
                    com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(3);
                    genev.eventStatus = 20;
                    if (vev.eventData != null && vev.eventData instanceof Integer) {
                        Integer imgQuality = (Integer)vev.eventData;
                        if (imgQuality != null) {
                            this.validityImageQuality = imgQuality;
                        }
                        int genericImageQuality = FingerprintValues.Validity2Generic.getImageQuality(this.validityImageQuality);
                        if (FingerprintLog.DEBUG) {
                            FingerprintLog.d(TAG, "VCS_EVT_EIV_FINGERPRINT_CAPTURED_BAD: imageQuality=" + Integer.toHexString(genericImageQuality));
                        } else {
                            FingerprintLog.da(TAG, "q=" + Integer.toHexString(genericImageQuality));
                        }
                        genev.eventData.putInt("imageQuality", genericImageQuality);
                        genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(genericImageQuality));
                        if (genericImageQuality == 4) {
                            // For example three bad captures in a row with quality 4 count 1, 2
                            // and 3, and the third is reported as 65536, the pressure-too-light
                            // feedback, with the count reset to 0.
                            mCntOfTooShort++;
                            // Repeated "too short" swipes are reported as too light pressure
                            if (mCntOfTooShort >= 3) {
                                mCntOfTooShort = 0;
                                FingerprintLog.d(TAG, "TOO SHORT --> TOO light pressure");
                                genev.eventData.putInt("imageQuality", 65536);
                                genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(65536));
                            }
                        } else {
                            mCntOfTooShort = 0;
                        }
                    }
                    this.deliverEventToClient(genev);
                    this.isStarted = false;
                    break;
                }
                // A redundant capture is reported with quality 805306368, which
                // getImageQualityFeedback maps to the same-as-previous string.
                case 49: {
                    FingerprintLog.d(TAG, "VCS_EVT_EIV_FINGERPRINT_CAPTURE_REDUNDANT");
                    int imgQuality = 805306368;
                    com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(3);
                    genev.eventStatus = 20;
                    genev.eventData.putInt("imageQuality", imgQuality);
                    genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(imgQuality));
                    this.deliverEventToClient(genev);
                    this.isStarted = false;
                    break;
                }
                case 421: {
                    // Success arrived before completion: hold it until the completion event
                    if (!this.isCompleted) {
                        this.pendingEvent = evt;
                        break;
                    }
                    // Final enroll success; fingerIndex is reported in its generic form as the
                    // client passed it.
                    this.isResulted = true;
                    com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(4);
                    genev.eventResult = 0;
                    genev.eventData.putInt("fingerIndex", this.fingerIndex);
                    // A permission is stored only for a non-empty permission name and when the
                    // enroll mode maps to 1; a failed insert is only logged, and the success event
                    // is still sent.
                    if (this.permissionName != null && this.permissionName.length() != 0 && FingerprintValues.Generic2Validity.getEnrollMode(this.enrollMode) == 1) {
                        int result = mDataManager.insert(ValueUtils.getIntUserId(this.stringUserId), this.appName, this.fingerIndex, this.permissionName);
                        if (result != 1) {
                            FingerprintLog.w(TAG, "Enroll succeed but adding permission failed!! [" + this.permissionName + "] result=" + result);
                        }
                    }
                    this.deliverEventToClient(genev);
                    mListener.onPostEvent(genev);
                    break;
                }
                // Final enroll failure; status comes from the event data, or 16 when there is
                // none.
                case 424: {
                    this.isResulted = true;
                    com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(4);
                    genev.eventResult = -1;
                    genev.eventStatus = vev.eventData != null ? FingerprintValues.Validity2Generic.getStatus((Integer)vev.eventData) : 16;
                    // Mapped status 7 with raw data 360 becomes a non-final type 3 event and
                    // clears isResulted, so the command stays running until event 3 arrives.
                    if (genev.eventStatus == 7) {
                        if (((Integer)vev.eventData).intValue() == 360) {
                            this.isSensorRemoved = true;
                            this.isResulted = false;
                            genev = new com.samsung.android.fingerprint.FingerprintEvent(3);
                        }
                        genev.eventStatus = 7;
                    } else if (genev.eventStatus == 12) {
                        int imageQuality = 8192;
                        genev.eventData.putInt("imageQuality", imageQuality);
                    }
                    this.deliverEventToClient(genev);
                    mListener.onPostEvent(genev);
                    break;
                }
            }
            // Completion needs all three flags; a pending success is replayed before
            // notifyCommandCompleted so the client gets the result before the completion.
            if (this.isRunning && this.isResulted && this.isCompleted) {
                if (this.pendingEvent != null) {
                    Object savedEvent = this.pendingEvent;
                    // Clearing the pending event before the recursive call keeps the replay from
                    // storing or replaying it again.
                    this.pendingEvent = null;
                    this.onEvent(savedEvent);
                }
                this.notifyCommandCompleted();
                this.isRunning = false;
            }
            return true;
        }
    };

    /**
     * Asynchronous identification with an optional 20-second inactivity timeout; vendor events
     * drive the attempt, and success, failure, timeout and sensor loss each send a type 13 or 14
     * event to the client and the service listener.
     */
    FingerprintLibraryCommand identify = new FingerprintLibraryCommand(Names.IDENTIFY, "0=stringUserId:1=clientRecord:2=permissionName", FingerprintLibraryCommand.COMMAND_TYPE_ASYNCHRONOUS){
        private static final int DEFAULT_TIMEOUT_DURATION = 20000;
        private boolean isRunning = false;
        private boolean isFirstEvent = true;
        private boolean isCompleted = false;
        private boolean isResulted = false;
        private boolean isStarted = false;
        // Set when failure data 360 arrives, so that event 3 later ends the command with status 7.
        private boolean isSensorRemoved = false;
        // Set by a successful requestCancel; it blocks a second cancel and changes how a status 8
        // failure is handled.
        private boolean isCancel = false;
        // Stays true unless the client cancels, in which case requestCancel clears it together
        // with setting isCancel.
        private boolean isCancelBySensor = true;
        // Set by event 8; a status 8 failure counts as a timeout only after a capture has started.
        private boolean isCaptureStarted = false;
        // Time of the first touch in the current attempt, used to ignore gestures for 400 ms after
        // it.
        private long firstTouchTime = 0L;
        // Match stored by events 14 and 15 and read when the success event arrives.
        private IdentifyResult identifyResult;
        private int validityImageQuality = 0;
        // Set by the timeout so that events arriving after the forced cancel are ignored.
        private boolean shouldDropEvents = false;
        private Runnable timeoutCallback;
        private String mAppName = null;
        private int[] allowIndexes = null;
        private int mLastSwipeSpeed = -1;

        @Override
        public Object doCommand() {
            int result;
            // With a null clientRecord both fields stay null on a first run, and isAllowedFinger
            // then allows every finger.
            if (this.clientRecord != null) {
                this.mAppName = this.clientRecord.getAppName();
                this.allowIndexes = this.clientRecord.getAllowIndexes();
            }
            FingerprintLog.d(TAG, "identify: stringUserId=" + this.stringUserId + ", mAppName=" + this.mAppName + ", allowIndexes=" + Arrays.toString(this.allowIndexes));
            if (mFingerprintLog != null) {
                mFingerprintLog.createLogFile();
                mFingerprintLog.logToFile(this.dumpArgumentValues());
            }
            FingerprintLog.d(TAG, "doCommand identify getSecurityLevel() =" + this.getSecurityLevel());
            int validitySecurityLevel = FingerprintValues.Generic2Validity.getSecurityLevel(this.getSecurityLevel());
            // The level is sent only when it differs from the cached one, and it is cached only on
            // success, so a failed set is tried again on the next identify while this identify
            // still goes ahead.
            if (mLastValiditySecurityLevel != validitySecurityLevel) {
                result = mFingerprint.setSecurityLevel(validitySecurityLevel);
                if (result != 0) {
                    FingerprintLog.w(TAG, "setSecurityLevel failed!!!");
                } else {
                    mLastValiditySecurityLevel = validitySecurityLevel;
                }
            }
            result = mFingerprint.identify(this.stringUserId);
            // Timeout and running state are set up only when the library accepted the identify
            // call.
            if (result == 0) {
                this.isRunning = true;
                if (this.doesUseDefaultTimeoutPolicy()) {
                    // On timeout: drop later events, mark the result, send status 4, cancel the
                    // library and complete; the drop flag is set first so events raised by the
                    // cancel are ignored.
                    this.timeoutCallback = new Runnable(){
                        @Override
                        public void run() {
                            FingerprintLog.w(TAG, "identify: timed-out [20000ms]");
                            shouldDropEvents = true;
                            isResulted = true;
                            timedOut();
                            requestCancel();
                            notifyCommandCompleted();
                        }
                    };
                    // Posts the first timeout; each touch event restarts it, so the 20 seconds
                    // count from the latest touch.
                    this.restartTimeoutCallback();
                }
            }
            return FingerprintValues.Validity2Generic.getResult(result);
        }

        @Override
        public void forceCancel() {
            mFingerprint.cancel();
        }

        @Override
        public boolean requestCancel() {
            boolean ret = true;
            FingerprintLog.da(TAG, "cancel() in identify.requestCancel: isRunning = " + this.isRunning + ", isCancel = " + this.isCancel);
            if (!this.isRunning || this.isCancel || mFingerprint.cancel() != 0) {
                ret = false;
            } else {
                this.isCancel = true;
                this.isCancelBySensor = false;
                this.stopTimeoutCallback();
            }
            return ret;
        }

        @Override
        public boolean onEvent(Object evt) {
            FingerprintEvent vev = (FingerprintEvent)evt;
            if (mFingerprintLog != null) {
                mFingerprintLog.logToFile("Identify.onEvent: " + FingerprintValues.Validity2Generic.eventIdToString(vev.eventId) + ", " + FingerprintValues.Validity2Generic.objectToString(vev.eventId, vev.eventData));
            }
            // After a timeout every event is swallowed, including ones that would otherwise
            // complete the command.
            if (this.shouldDropEvents) {
                FingerprintLog.w(TAG, "Dropping events because shouldDropEvents is true!!!");
                return true;
            }
            switch (vev.eventId) {
                // Event 1 ends identification at once with failure status 7 and cancels the
                // library; the trailing check then completes the command.
                case 1: {
                    this.stopTimeoutCallback();
                    this.isResulted = true;
                    this.isCompleted = true;
                    this.forceCancel();
                    com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(13);
                    genev.eventStatus = 7;
                    genev.eventResult = -1;
                    this.deliverEventToClient(genev);
                    mListener.onPostEvent(genev);
                    break;
                }
                // Event 3 matters only after a sensor removal; it then sends the final failure
                // with status 7.
                case 3: {
                    FingerprintLog.w(TAG, "Sensor became ready again!!");
                    if (!this.isSensorRemoved) break;
                    com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(13);
                    genev.eventResult = -1;
                    genev.eventStatus = 7;
                    this.isResulted = true;
                    this.isSensorRemoved = false;
                    this.deliverEventToClient(genev);
                    mListener.onPostEvent(genev);
                    break;
                }
                // Generic event 11 is sent once per attempt, because event 45 resets isFirstEvent,
                // and the image quality is reset for the new capture.
                case 8: {
                    this.isCaptureStarted = true;
                    if (this.isFirstEvent) {
                        this.isFirstEvent = false;
                        this.deliverEventToClient(11);
                    }
                    this.validityImageQuality = 0;
                    break;
                }
                // Generic event 12 is sent once per attempt, firstTouchTime is kept from the first
                // touch, and every touch pushes the timeout back.
                case 11: {
                    if (!this.isStarted) {
                        this.isStarted = true;
                        this.deliverEventToClient(12);
                    }
                    if (this.firstTouchTime == 0L) {
                        this.firstTouchTime = System.currentTimeMillis();
                    }
                    this.restartTimeoutCallback();
                    break;
                }
                // A match is only stored here; events 422 and 423 send it, and completion also
                // waits for their result flag.
                case 14:
                case 15: {
                    this.isCompleted = true;
                    this.identifyResult = (IdentifyResult)vev.eventData;
                    break;
                }
                case 17: {
                    if (vev.eventData == null) break;
                    FingerprintBitmap fb = (FingerprintBitmap)vev.eventData;
                    if (fb == null) break;
                    this.validityImageQuality = fb.quality;
                    break;
                }
                case 20: {
                    this.deliverExtraEventToClient(1011);
                    break;
                }
                case 41: {
                    if (vev.eventData == null) break;
                    int swipeDirection = FingerprintValues.Validity2Generic.getSwipeDirection((Integer)vev.eventData);
                    this.deliverNavigationEventToClient(swipeDirection);
                    break;
                }
                // Only changes are forwarded: speeds 3, 3, 5 deliver 3 and then 5.
                case 42: {
                    if (vev.eventData == null) break;
                    int nowSwipeSpeed = (Integer)vev.eventData;
                    if (this.mLastSwipeSpeed == nowSwipeSpeed) break;
                    this.mLastSwipeSpeed = nowSwipeSpeed;
                    this.deliverSwipeSpeedEventToClient(this.mLastSwipeSpeed);
                    break;
                }
                // A failed capture is reported without ending identification, and the per-attempt
                // state is reset so the next touch again sends events 11 and 12 and restarts the
                // gesture window.
                case 45: {
                    if (vev.eventData != null && vev.eventData instanceof Integer) {
                        Integer imgQuality = (Integer)vev.eventData;
                        if (imgQuality != null) {
                            this.validityImageQuality = imgQuality;
                        }
                    }
                    this.captureFailed();
                    this.isFirstEvent = true;
                    this.isStarted = false;
                    this.firstTouchTime = 0L;
                    break;
                }
                // Success reports the stored match; if no match was stored it is reported as a
                // failure with status -1, and in both cases the command may complete.
                case 422: 
                case 423: {
                    this.stopTimeoutCallback();
                    if (this.identifyResult != null) {
                        // A successful identify during an enroll session permits the finger
                        // removal commands.
                        if (mIsEnrollSession) {
                            mIsVerifiedInEnrollSession = true;
                        }
                        this.verifySuccess();
                    } else {
                        FingerprintLog.w(TAG, "IDENTIFY_SUCCESS but identifyResult is null!");
                        this.verifyFailed(-1);
                    }
                    this.isResulted = true;
                    break;
                }
                // Without status data the failure is only marked as resulted and no event is sent.
                case 425: 
                case 426: {
                    this.stopTimeoutCallback();
                    this.isResulted = true;
                    if (vev.eventData == null) break;
                    int status = (Integer)vev.eventData;
                    // Status 360 turns the final failure into a non-final type 14 event and clears
                    // isResulted, so the command keeps running until event 3.
                    if (FingerprintValues.Validity2Generic.getStatus(status) == 7) {
                        com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(13);
                        if (status == 360) {
                            FingerprintLog.w(TAG, "Sensor is not available for a while. This command will not be finished until sensor ready again.");
                            this.isSensorRemoved = true;
                            this.isResulted = false;
                            genev = new com.samsung.android.fingerprint.FingerprintEvent(14);
                        }
                        genev.eventStatus = 7;
                        genev.eventResult = -1;
                        this.deliverEventToClient(genev);
                        mListener.onPostEvent(genev);
                        break;
                    }
                    if (FingerprintValues.Validity2Generic.getStatus(status) == 122) {
                        FingerprintLog.w(TAG, "[STATUS_IDENTIFY_FAILURE_DATABASE_FAILURE]");
                        com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(13);
                        genev.eventStatus = 122;
                        genev.eventResult = -1;
                        this.deliverEventToClient(genev);
                        mListener.onPostEvent(genev);
                        break;
                    }
                    // Status 8 without a client cancel is not reported as a failure; both flags
                    // are cleared so the command keeps running.
                    boolean bSkipEvent = false;
                    if (FingerprintValues.Validity2Generic.getStatus(status) == 8 && !this.isCancel) {
                        this.isCompleted = false;
                        this.isResulted = false;
                        bSkipEvent = true;
                    }
                    if (!bSkipEvent) {
                        this.verifyFailed(status);
                        break;
                    }
                    // In that case a started capture turns it into a timeout result that completes
                    // the command; with no capture started the command just keeps waiting.
                    if (!this.isCancelBySensor || !this.isCaptureStarted) break;
                    this.isCompleted = true;
                    this.isResulted = true;
                    this.timedOut();
                    break;
                }
                case 427: {
                    // Gestures right after the first touch are ignored
                    boolean skip = false;
                    // For example a first touch at 1000 ms and a gesture at 1300 ms differ by 300
                    // ms, under 400, so the gesture is skipped and identify is started again.
                    if (this.firstTouchTime != 0L && System.currentTimeMillis() - this.firstTouchTime < 400L) {
                        skip = true;
                    }
                    if (!skip && this.isExtraEventDemanded()) {
                        this.deliverExtraEventToClient(1010);
                        this.notifyCommandCompleted();
                        this.isRunning = false;
                        break;
                    }
                    // Restarting identification keeps the command running; if it cannot restart,
                    // the failure carries event id 427 as its vendor status and the command
                    // completes.
                    int result = mFingerprint.identify(this.stringUserId);
                    if (result == 0) break;
                    FingerprintLog.d(TAG, "Cannot re-identify for VCS_EVT_GESTURE. ");
                    this.verifyFailed(vev.eventId);
                    this.notifyCommandCompleted();
                    this.isRunning = false;
                    break;
                }
                default: {
                    break;
                }
            }
            // Completes once both a result and the completion have been seen, and clearing
            // isRunning keeps it from completing twice here.
            if (this.isRunning && this.isResulted && this.isCompleted) {
                this.notifyCommandCompleted();
                this.isRunning = false;
            }
            return true;
        }

        @Override
        public void notifyCommandCompleted() {
            this.stopTimeoutCallback();
            this.deliverEventToClient(16);
            super.notifyCommandCompleted();
        }

        // No-op when the default timeout policy is off, because timeoutCallback is then null.
        private void stopTimeoutCallback() {
            if (this.timeoutCallback != null) {
                mHandler.removeCallbacks(this.timeoutCallback);
            }
        }

        // Removing before posting leaves at most one pending timeout.
        private void restartTimeoutCallback() {
            if (this.timeoutCallback != null) {
                mHandler.removeCallbacks(this.timeoutCallback);
                mHandler.postDelayed(this.timeoutCallback, DEFAULT_TIMEOUT_DURATION);
            }
        }

        // A null or empty allow list allows every finger; otherwise the index must be in it, so
        // [1, 2] rejects 3.
        private boolean isAllowedFinger(int index) {
            boolean allowed = true;
            FingerprintLog.da(TAG, "isAllowedFinger find:" + index + " in " + Arrays.toString(this.allowIndexes));
            if (this.allowIndexes == null || this.allowIndexes.length == 0) {
                return allowed;
            }
            allowed = false;
            for (int i : this.allowIndexes) {
                if (i != index) continue;
                allowed = true;
                break;
            }
            return allowed;
        }

        // Builds the success event from the stored match, turning it into failure 363 when the
        // finger is not allowed, and looks up the finger's permissions in the database.
        private void verifySuccess() {
            com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(13);
            int identifiedUserId = ValueUtils.getIntUserId(this.identifyResult.userId);
            String ownName = ValueUtils.getOwnName(this.identifyResult.userId);
            mCntOfTooShort = 0;
            int fingerIndex = FingerprintValues.Validity2Generic.getFingerIndex(this.identifyResult.fingerIndex);
            if (!this.isAllowedFinger(fingerIndex)) {
                FingerprintLog.e(TAG, "verify success but," + fingerIndex + "is not allowed");
                this.verifyFailed(363);
            } else {
                List<String> permissions;
                FingerprintLog.d(TAG, "verifySuccess: ownName=" + ownName + ", appName=" + this.mAppName);
                // For the identify dialog app name, permissions from all apps are looked up by
                // passing a null app name.
                if (this.mAppName != null && "com.samsung.android.fingerprint.FingerprintIdentifyDialog".compareTo(this.mAppName) == 0) {
                    permissions = mDataManager.getEnrolledPermissions(identifiedUserId, null, fingerIndex);
                } else {
                    permissions = mDataManager.getEnrolledPermissions(identifiedUserId, this.mAppName, fingerIndex);
                }
                int imageQuality = FingerprintValues.Validity2Generic.getImageQuality(this.validityImageQuality);
                genev.eventResult = 0;
                // Indexes 11 to 20 are reported as their paired finger, so 13 is reported as 3.
                if (11 <= fingerIndex && fingerIndex <= 20) {
                    genev.eventData.putInt("fingerIndex", fingerIndex - 10);
                } else {
                    genev.eventData.putInt("fingerIndex", fingerIndex);
                }
                genev.eventData.putInt("userId", identifiedUserId);
                genev.eventData.putInt("imageQuality", imageQuality);
                genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(imageQuality));
                // With no requested permission all permissions are listed; with one requested, a
                // missing match turns the success into result -1.
                if (permissions != null && permissions.size() > 0) {
                    if (this.permissionName == null) {
                        String permissionList = this.convertToPermissionList(permissions);
                        genev.eventData.putString("permission", permissionList);
                    } else {
                        String matchedPermName = this.findMatchedPermission(permissions, this.permissionName);
                        if (matchedPermName == null) {
                            genev.eventResult = -1;
                        } else {
                            genev.eventData.putString("permission", matchedPermName);
                        }
                    }
                } else if (this.permissionName == null) {
                    genev.eventResult = 0;
                } else {
                    genev.eventResult = -1;
                    genev.eventStatus = 16;
                }
                this.deliverEventToClient(genev);
                mListener.onPostEvent(genev);
            }
        }

        // Final failure event; statuses 11, 12 and 16 are replaced by 11 when the image quality is
        // 0 and by 12 otherwise.
        private void verifyFailed(int validityStatus) {
            com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(13);
            genev.eventResult = -1;
            genev.eventStatus = FingerprintValues.Validity2Generic.getStatus(validityStatus);
            int imageQuality = FingerprintValues.Validity2Generic.getImageQuality(this.validityImageQuality);
            switch (genev.eventStatus) {
                case 11: 
                case 12: 
                case 16: {
                    if (imageQuality == 0) {
                        genev.eventStatus = 11;
                        mCntOfTooShort = 0;
                        break;
                    }
                    genev.eventStatus = 12;
                    break;
                }
            }
            genev.eventData.putInt("imageQuality", imageQuality);
            genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(imageQuality));
            // Same too-short rule as capture failures: the third consecutive quality 4 is reported
            // as 65536, pressure too light.
            if (imageQuality == 4) {
                mCntOfTooShort++;
                if (mCntOfTooShort >= 3) {
                    mCntOfTooShort = 0;
                    FingerprintLog.d(TAG, "TOO SHORT --> TOO light pressure");
                    genev.eventData.putInt("imageQuality", 65536);
                    genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(65536));
                }
            } else {
                mCntOfTooShort = 0;
            }
            this.deliverEventToClient(genev);
            mListener.onPostEvent(genev);
        }

        // Final failure with status 4, used by the timeout runnable and by status 8 after a
        // started capture.
        private void timedOut() {
            com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(13);
            genev.eventResult = -1;
            genev.eventStatus = 4;
            this.deliverEventToClient(genev);
            mListener.onPostEvent(genev);
        }

        // Final success event with status 100, built like the other result events and carrying no
        // match data.
        private void verifySuccessWithAlternativePassword() {
            com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(13);
            genev.eventResult = 0;
            genev.eventStatus = 100;
            this.deliverEventToClient(genev);
            mListener.onPostEvent(genev);
        }

        // Non-final type 14 event with status 20, so the client can prompt for another swipe while
        // identification goes on.
        private void captureFailed() {
            com.samsung.android.fingerprint.FingerprintEvent genev = new com.samsung.android.fingerprint.FingerprintEvent(14);
            int imageQuality = FingerprintValues.Validity2Generic.getImageQuality(this.validityImageQuality);
            genev.eventStatus = 20;
            genev.eventData.putInt("imageQuality", imageQuality);
            genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(imageQuality));
            if (imageQuality == 4) {
                mCntOfTooShort++;
                if (mCntOfTooShort >= 3) {
                    mCntOfTooShort = 0;
                    FingerprintLog.d(TAG, "TOO SHORT --> TOO light pressure");
                    genev.eventData.putInt("imageQuality", 65536);
                    genev.eventData.putString("imageQualityFeedback", getImageQualityFeedback(65536));
                }
            } else {
                mCntOfTooShort = 0;
            }
            this.deliverEventToClient(genev);
            mListener.onPostEvent(genev);
        }
    };

    /**
     * Built with the two-argument constructor, unlike the immediate commands; it releases the
     * library and clears the proxy and listener, so a second call returns 0 without touching the
     * library.
     */
    FingerprintLibraryCommand cleanUp = new FingerprintLibraryCommand(Names.CLEANUP, null){

        @Override
        public Object doCommand() {
            Integer n;
            if (mFingerprint != null) {
                FingerprintLog.i(TAG, "cleanUp() in doCommand");
                int result = mFingerprint.cleanUp();
                mFingerprint = null;
                mListener = null;
                n = FingerprintValues.Validity2Generic.getResult(result);
            } else {
                n = 0;
            }
            return n;
        }
    };

    /**
     * Cancels whatever the library is doing and returns the mapped library result.
     */
    FingerprintLibraryCommand cancel = new ImmediateCommand(Names.CANCEL, "0=userId"){

        @Override
        public Object doCommand() {
            FingerprintLog.i(TAG, "cancel() in doCommand");
            return FingerprintValues.Validity2Generic.getResult(mFingerprint.cancel());
        }
    };

    /**
     * Returns the generic finger mask, or 0 when the library call fails.
     */
    FingerprintLibraryCommand getEnrolledFingers = new ImmediateCommand(Names.GET_ENROLLED_FINGERS, "0=stringUserId"){

        @Override
        public Object doCommand() {
            VcsInt validityFingermask = new VcsInt();
            FingerprintLog.d(TAG, "getEnrolledFingerList(userId=" + this.stringUserId + ")");
            int result = mFingerprint.getEnrolledFingerList(this.stringUserId, validityFingermask);
            return result != 0 ? 0 : FingerprintValues.Validity2Generic.getFingerMask(validityFingermask.num);
        }
    };

    /**
     * Reads the permission database only, without the library.
     */
    FingerprintLibraryCommand getEnrolledPermissions = new ImmediateCommand(Names.GET_ENROLLED_PERMISSIONS, "0=userId:1=appName"){

        @Override
        public Object doCommand() {
            return mDataManager.getEnrolledPermissions(this.userId, this.appName);
        }
    };

    /**
     * Returns the library's user id list, or null when the call fails.
     */
    FingerprintLibraryCommand getEnrolledUsers = new ImmediateCommand(Names.GET_ENROLLED_USERS, null){

        @Override
        protected Object doCommand() {
            VcsStringArray userList = new VcsStringArray();
            int rsp = mFingerprint.getUserList(userList);
            return rsp == 0 ? userList.strlist : null;
        }
    };

    /**
     * Requires verification in the current enroll session; otherwise result 510 is mapped and
     * returned. A finger is removed from the database only after the library removed it.
     */
    FingerprintLibraryCommand removeEnrolledFinger = new ValiditySyncCommand(Names.REMOVE_ENROLLED_FINGER, "0=stringUserId:1=fingerIndex"){

        @Override
        public Object doCommand() {
            FingerprintLog.d(TAG, "removeEnrolledFinger: userId=" + this.stringUserId + ", fingerIndex=" + FingerprintValues.Generic2Validity.getFingerIndex(this.fingerIndex));
            int result = 510;
            if (mIsVerifiedInEnrollSession) {
                result = mFingerprint.removeEnrolledFinger(this.stringUserId, FingerprintValues.Generic2Validity.getFingerIndex(this.fingerIndex));
                if (result == 0) {
                    mDataManager.removeEnrolledFinger(this.stringUserId, this.fingerIndex);
                }
                // The mask is read again after the first removal to find whether the paired index
                // is still enrolled.
                VcsInt validityFingermask = new VcsInt();
                if (mFingerprint.getEnrolledFingerList(this.stringUserId, validityFingermask) != 0) {
                    FingerprintLog.w(TAG, "removeEnrolledFinger fail to check next one.");
                    this.notifyCommandCompleted();
                    return FingerprintValues.Validity2Generic.getResult(result);
                }
                int fingerMask = FingerprintValues.Validity2Generic.getFingerMask(validityFingermask.num);
                // The paired index (fingerIndex + 10) is removed together with the finger
                int removeIndex = this.fingerIndex + 10;
                // For example fingerIndex 2 checks bit 12; the returned result is that of the last
                // removal tried.
                if ((1 << removeIndex & fingerMask) != 0) {
                    FingerprintLog.d(TAG, "removeEnrolledFinger: fingerMask=" + fingerMask);
                    result = mFingerprint.removeEnrolledFinger(this.stringUserId, FingerprintValues.Generic2Validity.getFingerIndex(removeIndex));
                    if (result == 0) {
                        mDataManager.removeEnrolledFinger(this.stringUserId, removeIndex);
                    }
                }
            } else {
                FingerprintLog.e(TAG, "Not verified in Enroll Session");
            }
            // The command marks itself completed on every return path, since its base only cancels
            // the library when it is not yet completed.
            this.notifyCommandCompleted();
            return FingerprintValues.Validity2Generic.getResult(result);
        }
    };

    FingerprintLibraryCommand removeEnrolledPermission = new ImmediateCommand(Names.REMOVE_ENROLLED_PERMISSION, "0=userId:1=appName:2=permissionName:3=fingerIndex"){

        @Override
        public Object doCommand() {
            return mDataManager.removeEnrolledPermission(this.userId, this.appName, this.permissionName, this.fingerIndex) == 1 ? Boolean.TRUE : Boolean.FALSE;
        }
    };

    /**
     * Removes every finger of a user by passing vendor index 21, and clears the database when the
     * library returns 0 or 65.
     */
    FingerprintLibraryCommand removeAllEnrolledFingers = new ValiditySyncCommand(Names.REMOVE_ALL_ENROLLED_FINGERS, "0=stringUserId"){

        @Override
        public Object doCommand() {
            FingerprintLog.d(TAG, "removeAllEnrolledFingers: userId=" + this.stringUserId + ", fingerIndex=FINGER_ALL");
            int result = 510;
            boolean tempTicket = false;
            // A "FPMS_" prefixed user id bypasses the enroll session verification
            if (this.stringUserId.startsWith("FPMS_")) {
                // The stripped id replaces the command's field, so the library and the database
                // both get the id without the prefix.
                this.stringUserId = this.stringUserId.substring(5);
                tempTicket = true;
            }
            if (mIsVerifiedInEnrollSession || tempTicket) {
                result = mFingerprint.removeEnrolledFinger(this.stringUserId, 21);
                if (result == 0 || result == 65) {
                    mDataManager.removeAllEnrolledFingers(this.stringUserId);
                }
            } else {
                FingerprintLog.e(TAG, "Not verified in Enroll Session");
            }
            this.notifyCommandCompleted();
            return FingerprintValues.Validity2Generic.getResult(result);
        }
    };

    /**
     * Maps the database result 1 to 0 and anything else to -1.
     */
    FingerprintLibraryCommand removeEnrolledPermissions = new ImmediateCommand(Names.REMOVE_ENROLLED_PERMISSIONS, "0=userId:1=appName:2=permissionName"){

        @Override
        public Object doCommand() {
            return mDataManager.removeEnrolledPermissions(this.userId, this.appName, this.permissionName) == 1 ? 0 : -1;
        }
    };

    /**
     * Stores a permission only for a finger the library reports as enrolled; for example
     * fingerIndex 3 needs bit value 8 in the mask. Returns a Boolean, not a mapped result.
     */
    FingerprintLibraryCommand addPermission = new ImmediateCommand(Names.ADD_PERMISSION, "0=userId:1=appName:2=permissionName:3=fingerIndex"){

        @Override
        public Object doCommand() {
            VcsInt validityFingermask = new VcsInt();
            String sUserId = ValueUtils.getStringUserId(this.userId);
            FingerprintLog.d(TAG, "addPermission: userId=" + sUserId);
            int enrolledFingersResult = mFingerprint.getEnrolledFingerList(sUserId, validityFingermask);
            if (enrolledFingersResult != 0) {
                return false;
            }
            int fingerMask = FingerprintValues.Validity2Generic.getFingerMask(validityFingermask.num);
            if ((1 << this.fingerIndex & fingerMask) == 0) {
                FingerprintLog.e(TAG, "addPermission: No such fingerIndex : " + this.fingerIndex);
                return false;
            }
            int result = mDataManager.insert(this.userId, this.appName, this.fingerIndex, this.permissionName);
            return result == 1;
        }
    };

    FingerprintLibraryCommand isEnrolledPermission = new ImmediateCommand(Names.IS_ENROLLED_PERMISSION, "0=userId:1=appName:2=permissionName"){

        @Override
        public Object doCommand() {
            return mDataManager.isEnrolledPermission(this.userId, this.appName, this.permissionName);
        }
    };

    /**
     * Stays running with no library call until requestCancel, which completes it and returns true
     * once.
     */
    FingerprintLibraryCommand lock = new FingerprintLibraryCommand(Names.LOCK, null, FingerprintLibraryCommand.COMMAND_TYPE_ASYNCHRONOUS){
        boolean isRunning = false;

        @Override
        public Object doCommand() {
            FingerprintLog.d(TAG, "lock()");
            this.isRunning = true;
            return null;
        }

        @Override
        public boolean requestCancel() {
            boolean cancelled = false;
            if (this.isRunning) {
                FingerprintLog.d(TAG, "unlock()");
                this.notifyCommandCompleted();
                this.isRunning = false;
                cancelled = true;
            }
            return cancelled;
        }
    };

    /**
     * Cancels any running library operation before notifying it; on success notify types 3 and 5
     * open an enroll session and 4 and 6 close it, and both clear the verified flag.
     */
    FingerprintLibraryCommand notify = new ImmediateCommand(Names.NOTIFY, "0=notifyCondition"){

        @Override
        public Object doCommand() {
            String notifyName;
            int notiType = FingerprintValues.Generic2Validity.getNotifyType(this.notifyCondition);
            if (FingerprintLog.DEBUG) {
                notifyName = FingerprintValues.Validity2Generic.getNotifyName(notiType);
            } else {
                notifyName = String.valueOf(notiType);
            }
            FingerprintLog.da(TAG, "notify(notifyCondition=" + notifyName);
            if (mFingerprintLog != null) {
                mFingerprintLog.createLogFile();
                mFingerprintLog.logToFile(this.dumpArgumentValues());
            }
            mFingerprint.cancel();
            int result = mFingerprint.notify(notiType, null);
            if (result == 0) {
                switch (notiType) {
                    case 3: 
                    case 5: {
                        mIsVerifiedInEnrollSession = false;
                        mIsEnrollSession = true;
                        break;
                    }
                    case 4: 
                    case 6: {
                        mIsVerifiedInEnrollSession = false;
                        mIsEnrollSession = false;
                        break;
                    }
                }
            }
            return FingerprintValues.Validity2Generic.getResult(result);
        }
    };

    /**
     * Hashes the password and checks it in the library when the sensor is ready, otherwise result
     * -1; raw results 534 and 360 return 7 and 91 returns -4 before the generic mapping.
     */
    FingerprintLibraryCommand verifyPassword = new ValiditySyncCommand(Names.VERIFY_PASSWORD, "0=stringUserId:1=password"){

        @Override
        public Object doCommand() {
            int result;
            FingerprintLog.d(TAG, "verifyPassword: BEGIN");
            result = -1;
            if (isSensorReady()) {
                byte[] verifyPwdHash = generateSha1Hash(this.password);
                result = mFingerprint.verifyPassword(this.stringUserId, verifyPwdHash);
                // A correct password during an enroll session permits the finger removal commands,
                // as a successful identify does.
                if (mIsEnrollSession && result == 0) {
                    mIsVerifiedInEnrollSession = true;
                }
            }
            this.notifyCommandCompleted();
            FingerprintLog.d(TAG, "verifyPassword: END");
            if (result == 534 || result == 360) {
                return 7;
            }
            if (result == 91) {
                return -4;
            }
            return FingerprintValues.Validity2Generic.getResult(result);
        }
    };

    /**
     * Stores the hashed new password when the sensor is ready, otherwise result -1; success during
     * an enroll session also sets the verified flag.
     */
    FingerprintLibraryCommand setPassword = new ValiditySyncCommand(Names.SET_PASSWORD, "0=stringUserId:1=newPassword"){

        @Override
        public Object doCommand() {
            int result;
            FingerprintLog.d(TAG, "setPassword: BEGIN (" + this.stringUserId + ")");
            result = -1;
            if (isSensorReady()) {
                byte[] newPwdHash = generateSha1Hash(this.newPassword);
                result = mFingerprint.setPassword(this.stringUserId, newPwdHash);
                if (mIsEnrollSession && result == 0) {
                    mIsVerifiedInEnrollSession = true;
                }
            }
            this.notifyCommandCompleted();
            FingerprintLog.d(TAG, "setPassword: END");
            return FingerprintValues.Validity2Generic.getResult(result);
        }
    };

    /**
     * Passes the input bytes to the library and returns its output only when the call returned 0,
     * otherwise null.
     */
    FingerprintLibraryCommand protect = new ValiditySyncCommand(Names.PROTECT, "0=userId:1=appName:2=permissionName:3=inputByteData"){

        @Override
        public Object doCommand() {
            FingerprintLog.d(TAG, "protect BEGIN");
            VcsByteArray resultVcsByteArray = new VcsByteArray();
            VcsAddInfo addInfo = new VcsAddInfo(1);
            int result = mFingerprint.protect(this.inputByteData, addInfo, resultVcsByteArray);
            this.notifyCommandCompleted();
            byte[] bs = resultVcsByteArray != null && result == 0 ? resultVcsByteArray.data : null;
            FingerprintLog.d(TAG, "protect END");
            return bs;
        }
    };

    /**
     * Same pattern as protect: the output bytes on result 0, otherwise null.
     */
    FingerprintLibraryCommand unProtect = new ValiditySyncCommand(Names.UNPROTECT, "0=userId:1=appName:2=permissionName:3=inputByteData"){

        @Override
        public Object doCommand() {
            FingerprintLog.d(TAG, "unprotect: BEGIN");
            VcsByteArray resultVcsByteArray = new VcsByteArray();
            VcsAddInfo addInfo = new VcsAddInfo(1);
            int result = mFingerprint.unProtect(this.inputByteData, addInfo, resultVcsByteArray);
            this.notifyCommandCompleted();
            byte[] bs = resultVcsByteArray != null && result == 0 ? resultVcsByteArray.data : null;
            FingerprintLog.d(TAG, "unprotect: END");
            return bs;
        }
    };

    /**
     * Same pattern without extra info: the output bytes on result 0, otherwise null.
     */
    FingerprintLibraryCommand processFIDO = new ValiditySyncCommand(Names.PROCESS_FIDO, "0=userId:1=appName:2=permissionName:3=inputByteData"){

        @Override
        public Object doCommand() {
            FingerprintLog.d(TAG, "processFIDO: BEGIN");
            VcsByteArray resultVcsByteArray = new VcsByteArray();
            int result = mFingerprint.processFIDO(this.inputByteData, resultVcsByteArray);
            this.notifyCommandCompleted();
            byte[] bs = resultVcsByteArray != null && result == 0 ? resultVcsByteArray.data : null;
            FingerprintLog.d(TAG, "processFIDO: END");
            return bs;
        }
    };

    /**
     * Returns a 21-slot array where slot i holds the hex template id of finger index i, with null
     * in slots that have no template; on failure it returns null.
     */
    FingerprintLibraryCommand getFingerprintIds = new ImmediateCommand(Names.GET_FINGERPRINT_IDS, "0=stringUserId") {

        @Override
        public Object doCommand() {
            VcsTemplateIds vcsTemplateIds = new VcsTemplateIds();
            FingerprintLog.da(TAG, "getFingerprintIds: userId=" + this.stringUserId);
            int result = mFingerprint.getEnrolledTemplateIds(this.stringUserId, vcsTemplateIds);
            String[] ids = null;
            if (result == 0) {
                ids = new String[20+1];
                Map<Integer, byte[]> map = vcsTemplateIds.getTemplateIds();
                Iterator<Map.Entry<Integer, byte[]>> iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, byte[]> mEntry = iter.next();
                    int fingerIndex = mEntry.getKey().intValue();
                    String id = ValueUtils.byteArrayToHex(mEntry.getValue());
                    ids[fingerIndex] = id;
                    FingerprintLog.d(TAG, "getFingerprintIds: fingerIndex=" + fingerIndex + ", id=" + id);
                }
            }
            return ids;
        }
    };

    /**
     * Returns the hex template id for one finger index, or null when the library call fails.
     */
    FingerprintLibraryCommand getFingerprintIdByFinger = new ImmediateCommand(Names.GET_FINGERPRINT_ID_BY_FINGER, "0=stringUserId:1=fingerIndex") {

        @Override
        public Object doCommand() {
            String id = null;
            VcsTemplateIds vcsTemplateIds = new VcsTemplateIds();
            int result = mFingerprint.getEnrolledTemplateIds(this.stringUserId, vcsTemplateIds);
            FingerprintLog.da(TAG, "getFingerprintIdByFinger: userId=" + this.stringUserId + ", fingerIndex=" + this.fingerIndex);
            if (result == 0) {
                id = ValueUtils.byteArrayToHex(vcsTemplateIds.getTemplateId(this.fingerIndex));
                FingerprintLog.d(TAG, "getFingerprintIdByFinger: id=" + id);
            }
            return id;
        }
    };

    /**
     * Asks the library for the repeat count with request 13, and falls back to 8 if the call
     * fails.
     */
    FingerprintLibraryCommand getEnrollRepeatCount = new ImmediateCommand(Names.GET_ENROLL_REPEAT_COUNT, null) {
        @Override
        public Object doCommand() {
            int count;
            VcsInt repeatCountObj = new VcsInt();
            int result = mFingerprint.request(13, repeatCountObj);
            if (result == 0) {
                count = repeatCountObj.num;
            } else {
                FingerprintLog.w(TAG, "getEnrollRepeatCount: failed result=" + result);
                count = 8;
            }
            FingerprintLog.d(TAG, "getEnrollRepeatCount: count=" + count);
            return count;
        }
    };

    /**
     * Field initializers have already built the command objects when this body runs, so
     * registerCommands finds them non-null; the database is started after registration because
     * commands only use it inside doCommand.
     */
    public FingerprintLibraryImpl(Context context, FingerprintLibraryCommandFactory factory) {
        this.mContext = context;
        Fingerprint validity = new Fingerprint(context);
        this.mFingerprint = FingerprintProxyFactory.create(validity);
        this.mHandler = new Handler(context.getMainLooper());
        this.registerCommands(factory);
        this.mDataManager = new FingerprintDBAdapter(context);
        this.mDataManager.start();
        this.mLibraryVersion = this.mFingerprint.getVersion();
        this.mLockPatternUtils = new LockPatternUtils(context);
        this.mFingerprintLog = new FingerprintLog(context);
    }

    @Override
    public boolean isSensorReady() {
        int validitySensorStatus = this.mFingerprint.getSensorStatus();
        boolean result = false;
        switch (validitySensorStatus) {
            case 0: 
            case 1004: {
                result = true;
                break;
            }
            default: {
                FingerprintLog.d(TAG, "isSensorReady: status=" + FingerprintValues.Validity2Generic.getSensorStatusName(validitySensorStatus));
                FingerprintManagerService.setSensorReady(false);
            }
        }
        return result;
    }

    @Override
    public void checkIntegrity() {
        int userId = UserHandle.myUserId();
        VcsStringArray userList = new VcsStringArray();
        String prefix = ValueUtils.getStringUserId(userId);
        ArrayList<String> cUsers = new ArrayList<String>();
        if (this.mFingerprint.getUserList(userList) == 0) {
            if (userList.strlist != null && userList.strlist.length > 0) {
                for (String sUser : userList.strlist) {
                    if (!sUser.startsWith(prefix)) continue;
                    cUsers.add(sUser);
                }
            }
            if (cUsers.size() == 0) {
                FingerprintLog.e(TAG, "checkIntegrity: empty user");
            } else {
                for (String stringUserId : cUsers) {
                    this.checkIntegrityChild(stringUserId);
                }
            }
        } else {
            FingerprintLog.e(TAG, "checkIntegrity: failed because getUserList returned error.");
        }
    }

    /**
     * Makes the permission database match the library's enrolled fingers for one user, using
     * fingers 1 to 10 only; a finger mask of 0 or -1 is skipped.
     */
    private void checkIntegrityChild(String stringUserId) {
        VcsInt fingermask = new VcsInt();
        int result = this.mFingerprint.getEnrolledFingerList(stringUserId, fingermask);
        if (result != 0) {
            FingerprintLog.e(TAG, "checkIntegrityChild: failed because getEnrolledFingerList returned error.");
        } else if (fingermask.num == 0 || fingermask.num == -1) {
            FingerprintLog.w(TAG, "checkIntegrityChild: getEnrolledFingerList is failed");
        } else {
            int validityFingerMask = FingerprintValues.Validity2Generic.getFingerMask(fingermask.num);
            int dbFingerMask = 0;
            int userId = ValueUtils.getIntUserId(stringUserId);
            String appName = ValueUtils.getOwnName(stringUserId);
            List<String> permissions = this.mDataManager.getEnrolledPermissions(userId, appName);
            SparseArray<List<String>> permList = new SparseArray<List<String>>();
            if (permissions != null) {
                for (String perm : permissions) {
                    // Each entry splits on ':' or ','; the first token is the finger and the rest
                    // are permission names, so "3:a,b" sets bit 8 and lists a and b under finger
                    // 3. An entry that cannot be parsed is logged and skipped.
                    String[] tokens = perm.split(":|,");
                    if (tokens == null || tokens.length < 1) continue;
                    try {
                        int finger = Integer.parseInt(tokens[0]);
                        dbFingerMask |= 1 << finger;
                        for (int i = 1; i < tokens.length; ++i) {
                            List<String> list = permList.get(finger);
                            if (list == null) {
                                list = new ArrayList<String>();
                                permList.put(finger, list);
                            }
                            if (list.contains(tokens[i])) continue;
                            list.add(tokens[i]);
                        }
                    }
                    catch (Exception e) {
                        this.logExceptionInDetail("checkIntegrityChild", e);
                    }
                }
            }
            String enrolledFingerList = "";
            // Builds a comma-separated list of fingers 1 to 10 for the log, for example "1, 4".
            for (int i = 1; i <= 10; ++i) {
                if ((1 << i & validityFingerMask) == 0) continue;
                if (enrolledFingerList.length() == 0) {
                    enrolledFingerList = String.valueOf(i);
                    continue;
                }
                enrolledFingerList = enrolledFingerList + ", " + i;
            }
            FingerprintLog.d(TAG, "checkIntegrityChild: Enrolled finger list to Validity Library is [" + enrolledFingerList + "]");
            String enrolledPermList = "";
            for (int i = 0; i < permList.size(); ++i) {
                if (enrolledPermList.length() == 0) {
                    enrolledPermList = "" + permList.keyAt(i);
                    continue;
                }
                enrolledPermList = enrolledPermList + ", " + permList.keyAt(i);
            }
            FingerprintLog.d(TAG, "checkIntegrityChild: Enrolled permission list [" + enrolledPermList + "]");
            // Fingers present in only one of the library and the database
            int wrongFingerMask = validityFingerMask ^ dbFingerMask;
            if (wrongFingerMask == 0) {
                FingerprintLog.d(TAG, "checkIntegrityChild: OK");
            } else {
                FingerprintLog.d(TAG, "checkIntegrityChild: Need to match");
                if (validityFingerMask == 0) {
                    FingerprintLog.d(TAG, "checkIntegrityChild: No enrolled fingers on library.");
                }
                for (int fingerIndex = 1; fingerIndex <= 10; ++fingerIndex) {
                    if ((wrongFingerMask & 1 << fingerIndex) == 0) continue;
                    if ((validityFingerMask & 1 << fingerIndex) != 0) {
                        FingerprintLog.d(TAG, "checkIntegrityChild: FingerIndex:" + fingerIndex + ", id:" + stringUserId + " is exist. So add this fingerIndex to FingerprintService");
                        // A missing entry gets the user's own name as both app and permission, or
                        // the system app with the unlock permission when there is no own name.
                        if (appName != null && appName.length() > 0) {
                            this.mDataManager.insert(userId, appName, fingerIndex, appName);
                        } else {
                            this.mDataManager.insert(userId, "system", fingerIndex, "com.android.settings.permission.unlock");
                        }
                    } else {
                        FingerprintLog.d(TAG, "checkIntegrityChild: FingerIndex : " + fingerIndex + " is not exist, So it will be removed.");
                        this.mDataManager.removeEnrolledFinger(stringUserId, fingerIndex);
                    }
                }
            }
        }
    }

    @Override
    public String getImplVersion() {
        return VALIDITY_FINGERPRINT_LIBRARY_IMPL_VER;
    }

    @Override
    public String getLibraryVersion() {
        return this.mLibraryVersion;
    }

    @Override
    public boolean registerListener(FingerprintLibraryListener listener) {
        boolean ret = true;
        if (listener == null) {
            FingerprintLog.e(TAG, "registerListener: Invalid callback listener");
            ret = false;
        } else {
            this.mListener = listener;
            if (!this.mListenerRegistered) {
                FingerprintLog.d(TAG, "registerListener: EventListener=" + this);
                this.mFingerprint.registerListener(this);
                this.mListenerRegistered = true;
                this.mFingerprint.request(12, null);
            }
        }
        return ret;
    }

    @Override
    public void onEvent(FingerprintEvent evt) {
        if (evt == null) {
            FingerprintLog.e(TAG, "onEvent: FingerprintEvent is null");
        } else {
            FingerprintLog.da(TAG, "onEvent: " + FingerprintValues.Validity2Generic.eventIdToString(evt.eventId) + ", " + FingerprintValues.Validity2Generic.objectToString(evt.eventId, evt.eventData));
            if (evt.eventId == 0 && evt.eventData == null) {
                if (this.mListener != null) {
                    this.mListener.onFpDaemonDied();
                }
            } else if (evt.eventId == 428) {
                this.mDeviceInfo = (SensorInfo)evt.eventData;
            } else if (this.mListener != null) {
                this.mListener.onEvent(evt);
            }
        }
    }

    @Override
    public void registerCommands(FingerprintLibraryCommandFactory factory) {
        // Every FingerprintLibraryCommand field is registered via reflection
        Field[] fields = FingerprintLibraryImpl.class.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getType().equals(FingerprintLibraryCommand.class)) continue;
            try {
                FingerprintLibraryCommand cmd = (FingerprintLibraryCommand)field.get(this);
                factory.register(cmd);
            }
            catch (Exception e) {
                this.logExceptionInDetail("registerCommands", e);
            }
        }
    }

    /**
     * ISO-8859-1 uses one byte per character, so message.length() covers every encoded byte; any
     * exception is logged and null is returned.
     */
    private byte[] generateSha1Hash(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(message.getBytes("iso-8859-1"), 0, message.length());
            return md.digest();
        }
        catch (NoSuchAlgorithmException e) {
            this.logExceptionInDetail("generateSha1Hash", e);
        }
        catch (UnsupportedEncodingException e) {
            this.logExceptionInDetail("generateSha1Hash", e);
        }
        return null;
    }

    @Override
    public void dump(PrintWriter pw) {
        pw.println("  Sensor Status : " + FingerprintValues.Validity2Generic.getSensorStatusName(this.mFingerprint.getSensorStatus()));
        pw.println("  Security level : " + this.mLastValiditySecurityLevel);
        if (this.mDeviceInfo != null) {
            pw.println("  Sensor fwVersion : " + this.mDeviceInfo.fwVersion);
            pw.println("  Sensor flexId : " + this.mDeviceInfo.flexId);
        }
        pw.println();
        this.mDataManager.dump(pw);
    }

    /**
     * Turns a generic image quality code into a feedback string; several codes share a string,
     * such as 4, 4096 and 8192 for too short, unknown codes get the swipe prompt, and a failed
     * resource lookup returns null.
     */
    private String getImageQualityFeedback(int quality) {
        int result = 0;
        switch (quality) {
            case 0: {
                result = R.string.recognize_fail;
                break;
            }
            case 512: {
                result = R.string.spass_something_on_sensor;
                break;
            }
            case 16: {
                result = R.string.spass_image_quality_too_slow;
                break;
            }
            case 2: {
                result = R.string.spass_image_quality_too_fast;
                break;
            }
            case 4: 
            case 4096: 
            case 8192: {
                result = R.string.spass_image_quality_too_short;
                break;
            }
            case 3: 
            case 32768: {
                result = R.string.spass_image_quality_skew_too_large;
                break;
            }
            case 16777216: {
                result = R.string.spass_image_quality_wet_finger;
                break;
            }
            case 65536: {
                result = R.string.spass_image_quality_pressure_too_light;
                break;
            }
            case 131072: {
                result = R.string.spass_image_quality_finger_offset_too_far_left;
                break;
            }
            case 262144: {
                result = R.string.spass_image_quality_finger_offset_too_far_right;
                break;
            }
            case 805306368: {
                result = R.string.spass_image_quality_same_as_previous;
                break;
            }
            case 33554432: {
                result = R.string.spass_image_quality_finger_too_thin;
                break;
            }
            case 1: {
                result = R.string.spass_image_quality_stiction;
                break;
            }
            case 524288: {
                result = R.string.spass_image_quality_pressure_too_hard;
                break;
            }
            default: {
                result = R.string.swipe_your_finger;
            }
        }
        if (result != 0) {
            try {
                return this.mContext.getResources().getString(result);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void logExceptionInDetail(String methodName, Exception e) {
        FingerprintLog.e(TAG, methodName + ": failed ", e);
    }

    /**
     * Splits the library version into at most four parts on '.', and returns true only when there
     * are four and the third is above 200, so "a.b.250.c" gives true and a three-part version
     * gives false.
     */
    public boolean isTZLib() {
        int intDivision;
        boolean result = false;
        if (this.mLibraryVersion != null) {
            try {
                String[] versionArray = this.mLibraryVersion.split("\\.", 4);
                if (versionArray.length == 4) {
                    intDivision = Integer.valueOf(versionArray[2]);
                    if (200 < intDivision) {
                        result = true;
                    }
                }
            }
            catch (NullPointerException npe) {
                FingerprintLog.e(TAG, "isTZLib", npe);
            }
            catch (NumberFormatException nfe) {
                FingerprintLog.e(TAG, "isTZLib", nfe);
            }
        }
        return result;
    }

}
