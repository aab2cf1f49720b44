/*
 * Base for the fingerprint identify dialogs. The constructor applies the dialog style, sets the
 * light or dark theme value from Config, looks up the dialog manager from the service and makes
 * the window a full-screen system dialog. Subclasses handle fingerprint events and call
 * deliverEventToClient, which forwards results through that manager.
 */
package com.samsung.android.fingerprint.service.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.service.FingerprintManagerService;
import com.samsung.android.fingerprint.service.R;
import com.samsung.android.fingerprint.service.util.Config;

public abstract class IdentifyBaseDialog extends Dialog{
    private static final String TAG = "IdentifyBaseDialog";
    protected Context mContext = null;
    /**
     * Context for toasts: a light-theme wrapper under the white theme, otherwise mContext itself.
     */
    protected Context mToastContext = null;
    protected IdentifyDialogManager mIdentifyDialogManager;
    protected FingerprintManagerService mFpmsService;
    /**
     * Caller token, set through setToken and passed on during password verification.
     */
    protected IBinder mToken;
    /**
     * Lockout countdown timer, which subclasses create and cancel.
     */
    protected CountDownTimer mCountdownTimer;

    /**
     * VIEW_DEVICE_DEFAULT_DARK for the default theme, VIEW_DEVICE_DEFAULT_LIGHT when the device
     * uses the white theme.
     */
    protected int mDeviceTheme = IdentifyDialogManager.VIEW_DEVICE_DEFAULT_DARK;

    protected static enum Stage {
        UnlockFingerprint,
        UnlockWrong,
        LockedOut
    }

    public IdentifyBaseDialog(Context context, FingerprintManagerService service) {
        super(context, R.style.SpassIdentifyDialogTheme);

        mContext = context;
        mFpmsService = service;

        if (Config.IS_DEVICE_WHITE_THEME) {
            mDeviceTheme = IdentifyDialogManager.VIEW_DEVICE_DEFAULT_LIGHT;
            mToastContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
        } else {
            mDeviceTheme = IdentifyDialogManager.VIEW_DEVICE_DEFAULT_DARK;
            mToastContext = mContext;
        }
        
        if( mFpmsService != null)
            mIdentifyDialogManager = mFpmsService.getIdentifyDialogManager();
        Window window = getWindow();
        // Hides the navigation and status bars while the dialog shows.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        window.setType(LayoutParams.TYPE_SYSTEM_DIALOG);
    }

    public abstract void onFingerprintEvent(FingerprintEvent event);

    public void setToken(IBinder token){
        mToken = token;
    }

    protected void deliverEventToClient(FingerprintEvent event) {
        // Repeats the lookup when the manager was not available at construction.
        if( mIdentifyDialogManager == null )
            mIdentifyDialogManager = mFpmsService.getIdentifyDialogManager();
        if( mIdentifyDialogManager != null )
        {
            mIdentifyDialogManager.deliverIdentifyEventToClient(event);
        }
    }
}
