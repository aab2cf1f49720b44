/*
 * Runs one identify dialog on behalf of a calling client. setClientRecord stores the caller's
 * bundle and record, registers an internal binder client with the service, and builds a
 * fingerprint or backup dialog from the lockout state held in Config; showDialog and closeDialog
 * do nothing until that dialog exists. Events reaching the internal client go to the current
 * dialog, and deliverIdentifyEventToClient passes events on to the caller's record. switchDialog
 * posts to handler H, which builds and shows the new dialog, while mIsSwitch stops the dismiss
 * listeners from clearing that replacement.
 */
package com.samsung.android.fingerprint.service.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.samsung.android.fingerprint.service.FingerprintClientRecord;
import com.samsung.android.fingerprint.service.FingerprintManagerService;
import com.samsung.android.fingerprint.service.util.Config;
import com.samsung.android.fingerprint.service.util.FingerprintLog;

public class IdentifyDialogManager {
    private static final String TAG = "IdentifyDialogManager";
    public static final int DIA_TYPE_FINGERPINT = 1;
    public static final int DIA_TYPE_BACKUP = 2;

    public static final int LOCK_BIOMETRIC_BACKUP_TYPE_PASSWORD = 1;
    public static final int LOCK_BIOMETRIC_BACKUP_TYPE_PIN = 2;
    public static final int LOCK_BIOMETRIC_BACKUP_TYPE_PATTERN = 3;

    public static final int VIEW_DEVICE_DEFAULT_DARK = 1;
    public static final int VIEW_DEVICE_DEFAULT_LIGHT = 2;

    private FingerprintManagerService mFpmsService = null;
    private Context mContext;
    private FingerprintClientRecord mCallerClient = null;
    private Bundle mCallerBundle = null;

    /**
     * Current dialog, or null; each dismiss listener sets it back to null unless a switch is
     * pending.
     */
    private IdentifyBaseDialog mIdentifyDialog = null;
    /**
     * Set by switchDialog and consumed by the next dismiss callback, which then keeps
     * mIdentifyDialog instead of nulling it.
     */
    private boolean mIsSwitch = false;
    /**
     * Token from registerClient for mDialogClient; non-null means the internal client is
     * registered and must be released before another caller takes over.
     */
    private IBinder mToken = null;
    private int mSecurityLevel = 1;

    public IdentifyDialogManager(FingerprintManagerService service, Context context) {
        mFpmsService = service;
        mContext = context;
    }

    public void setClientRecord(Bundle bundle, FingerprintClientRecord clientRecord) {
        if (clientRecord == null) {
            FingerprintLog.d(TAG, "setClientRecord: clientRecord is null");
            return;
        }
        // Only one internal registration is kept, so the previous caller's token is released
        // before the new record replaces it; a null record returns early and leaves the previous
        // caller, token and dialog untouched.
        if (mToken != null) {
            unregisterDialogClient();
        }
        mCallerBundle = bundle;
        mCallerClient = clientRecord;
        registerDialogClient();
    }

    /**
     * Binder callback registered with the service in place of the caller; it passes each non-null
     * event to whatever dialog is current and drops events while there is none.
     */
    private IFingerprintClient mDialogClient = new IFingerprintClient.Stub() {
        @Override
        public void onFingerprintEvent(FingerprintEvent event) throws RemoteException {
            if (event == null) {
                FingerprintLog.e(TAG, "onFingerprintEvent: Invalid Event");
                return;
            }
            if (mIdentifyDialog != null) {
                mIdentifyDialog.onFingerprintEvent(event);
            }
        }
    };

    private H mH = new H();

    private void registerDialogClient() {
        FingerprintLog.d(TAG, "registerDialogClient: called");
        Bundle clientSpec = mCallerClient.getClientSpec();
        if (clientSpec == null) {
            clientSpec = new Bundle();
            clientSpec.putString("appName", "Identify Dialog client");
            clientSpec.putInt("securityLevel", this.mSecurityLevel);
        }

        mToken = mFpmsService.registerClient(mDialogClient, clientSpec);
        // With no token, no new dialog is built here.
        if (mToken == null) {
            FingerprintLog.e(TAG, "registerDialogClient: Token is null");
        } else {
            // The backup dialog is chosen only when the overall count has reached
            // ATTEMPT_OVERALL_MAX and under one countdown interval remains: overall 4 with 0 ms
            // left gives backup, while overall 4 with 25000 ms left, or overall 3, gives the
            // fingerprint dialog.
            if (Config.getOverallFailedFingerprintAttempts() >= Config.ATTEMPT_OVERALL_MAX) {
                if (Config.getRemaingTimeToUnlock() < Config.FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS) {
                    createIdentifyDialog(DIA_TYPE_BACKUP);
                } else {
                    createIdentifyDialog(DIA_TYPE_FINGERPINT);
                }
            } else {
                createIdentifyDialog(DIA_TYPE_FINGERPINT);
            }
        }
    }

    private void unregisterDialogClient() {
        FingerprintLog.d(TAG, "unregisterDialogClient: called");
        mFpmsService.unregisterClient(mToken);
        mToken = null;
    }

    public void showDialog() {
        if (mIdentifyDialog != null) {
            mIdentifyDialog.show();
        }
    }

    public void closeDialog() {
        if (mIdentifyDialog != null) {
            mIdentifyDialog.dismiss();
        }
    }

    /**
     * Each new dialog replaces the previous reference and receives the current token; any type
     * other than the two constants leaves the existing dialog in place.
     */
    public void createIdentifyDialog(int type) {
        if (type == DIA_TYPE_FINGERPINT) {
            mIdentifyDialog = new IdentifyFingerprintDialog(mFpmsService, mContext, null, mCallerBundle);
            mIdentifyDialog.setToken(mToken);
            mIdentifyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    FingerprintLog.e(TAG, "=== IdentifyFingerprintDialog Dialog : onDismiss ===");
                    // If a switch is pending, the dismissal is treated as the outgoing dialog's,
                    // so only the flag is cleared and mIdentifyDialog is kept.
                    if (mIsSwitch) {
                        mIsSwitch = false;
                    } else {
                        mIdentifyDialog = null;
                    }
                }
            });
        } else if (type == DIA_TYPE_BACKUP) {
            mIdentifyDialog = new IdentifyBackupDialog(mFpmsService, mContext);
            mIdentifyDialog.setToken(mToken);
            mIdentifyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    FingerprintLog.e(TAG, "=== IdentifyBackupDialog Dialog : onDismiss ===");
                    if (mIsSwitch) {
                        mIsSwitch = false;
                    } else {
                        mIdentifyDialog = null;
                    }
                }
            });
        }
    }

    public void switchDialog(int type) {
        FingerprintLog.d(TAG, "switchDialog called: type = " + type);

        // Nothing is posted when no dialog exists, so switching needs a prior dialog; the type
        // travels in arg1 and the rebuild happens later on the handler's thread.
        if (mIdentifyDialog != null) {
            Message.obtain(mH, H.MSG_SWITCH_DIALOG, type, 0).sendToTarget();
            mIsSwitch = true;
        }
    }

    public void deliverIdentifyEventToClient(FingerprintEvent event) {
        if (mCallerClient != null) {
            mCallerClient.onEvent(null, event);
        }
    }

    public FingerprintClientRecord getCallerClient() {
        return mCallerClient;
    }

    /**
     * Created together with the manager, so it handles messages on the Looper of the thread that
     * constructed IdentifyDialogManager.
     */
    private class H extends Handler {
        private static final int MSG_SWITCH_DIALOG = 520;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SWITCH_DIALOG:
                    // Rebuilds from arg1 and shows at once; an unknown type keeps the existing
                    // dialog, which is then shown again.
                    createIdentifyDialog(msg.arg1);
                    if (mIdentifyDialog != null) {
                        mIdentifyDialog.show();
                    }
                    break;
            }
        }
    }
}
