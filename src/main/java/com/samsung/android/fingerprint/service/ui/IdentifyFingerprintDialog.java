/*
 * Shows a full-screen fingerprint identification dialog, asks the fingerprint service to identify,
 * and turns the service's events into animations, messages and one final event for the client.
 * onCreate inflates a layout for the current rotation, and onStart sends the identify request and
 * captures the Home key. onFingerprintEvent then drives the screen: a failure plays an
 * image-quality animation and asks again after a short delay, a lockout runs a countdown, and
 * sensor errors or the unlock button hand over to the backup dialog through the dialog manager.
 * dismiss is the common exit: it releases Home, cancels the request, frees views and timers, and
 * picks which event to deliver using flags set by the other callbacks.
 */
package com.samsung.android.fingerprint.service.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.fingerprint.service.FingerprintManagerService;
import com.samsung.android.fingerprint.service.R;
import com.samsung.android.fingerprint.service.util.Config;
import com.samsung.android.fingerprint.service.util.FingerprintLog;
import com.samsung.android.host.SystemKeyManager;

public class IdentifyFingerprintDialog extends IdentifyBaseDialog implements DialogInterface.OnKeyListener {

    private static final String TAG = "IdentifyFingerprintDialog";
    /**
     * Delay in milliseconds between the start of a failure animation and the next identify
     * request, used by resetErrorMsgAndRequest.
     */
    private static final int IDENTIFY_TERM              = 400;
    /**
     * Milliseconds after a failure before the failure text and image go back to the swipe prompt.
     */
    private static final int CLOSE_ERR_MSG              = 5000;
    /**
     * Milliseconds the timeout message stays on screen before the dialog dismisses itself.
     */
    private static final int CLOSE_DIALOG_TEXT_TIME     = 3000;
    /**
     * Opaque ARGB title colour, used when the caller's bundle has no "titlecolor".
     */
    private static final int DIALOG_TITLE_COLOR_DEFAULT = 0xFFF5F5F5;
    /**
     * Default for the "transparency" bundle key and the alpha applied to the outside box's
     * background.
     */
    protected static final int DIALOG_BG_TRANSPRENCY    = 192; //0~255
    /**
     * Handler on the main looper for all delayed work. cleanUpLayoutResources sets it to null, so
     * every user checks it, and onFingerprintEvent ignores events once it is gone.
     */
    private Handler mHandler;
    /**
     * When true, dismiss delivers no event, because the backup dialog takes over the result.
     */
    private boolean mIsDropEvent = false; //Set when switching to the backup dialog
    /**
     * Set by onKey when Home is released while a finger is detected. The quality-failed case reads
     * it, and every finished event clears it.
     */
    private boolean mIsHomeKeyPressed = false;
    /**
     * Component passed with Home key requests. It stays null when there is no dialog manager, and
     * then requestSystemKeyEvent always returns false.
     */
    private ComponentName mCallerComponentName = null;
    /**
     * Records that Home is currently captured, so disalbeHomeKey does not request it twice.
     */
    private boolean mIsDisalbedHomeKey = false;
    /**
     * True from IDENTIFY_STARTED until the next IDENTIFY_READY. onKey uses it to decide whether to
     * defer Home.
     */
    private boolean mIsDetecedFinger = false;
    private boolean mHasSecondScreen = false;
    /**
     * initLayout sets this to 1 on every layout pass.
     */
    protected int mBackupType = -1; //-1 is not decided.
    private boolean mIsBackupState = false;
    private boolean mIsFailState = false;
    private boolean mIsSucceed = false;
    /**
     * Set when the LockedOut stage cancels a pending command. The cancelled finish that comes back
     * then leaves the dialog open, and the flag is cleared.
     */
    private boolean mIsInternalCancel = false;
    /**
     * Reset in onCreate, so each creation forwards exactly one ready event.
     */
    private boolean mIsFirstReady = true;
    /**
     * Set by the sensor-failure status. A later finished event that carries the same status then
     * skips the second toast and the second switch to backup.
     */
    private boolean mIsSensorRemoved = false;
    /**
     * Set by the close button and by Back. dismiss then sends a cancel-style finished event.
     */
    private boolean mIsCloseButtonPressed = false;
    /**
     * Set when lockout time remains. onStart then skips the identify request, and the unlock stage
     * clears it.
     */
    private boolean mIsFingerprintLockedOut = false;
    /**
     * Set by dispatchTouchEvent. dismiss then reports status 13 instead of a cancel.
     */
    private boolean mIsdismissTouchOutside = false;

    /**
     * Runnable that restores the swipe prompt. It is kept so that a newer failure or a lockout can
     * remove the pending copy.
     */
    private Runnable mErrClearRunnable;

    /**
     * Rotation for which a layout was last inflated. -1 matches no rotation, so the first check
     * always inflates.
     */
    private int preOrientationScreen = -1;
    private int orientationScreen = Surface.ROTATION_0;

    protected ImageButton mCloseButton;

    protected RelativeLayout mAnimationBox;
    protected RelativeLayout mDialogOutsideBox;
    protected ImageView mAnimationImage;
    protected ImageView mScrollImage;
    protected TextView mInfoText;
    protected ImageView mInfoImage;

    protected ImageView mUnlockButton;
    protected ImageView mUnlockLine;

    /**
     * Image-quality code taken from the last failure event. The value 8192 decides whether a
     * deferred Home press opens the home screen.
     */
    private int mQualityMessage;
    /**
     * Event that dismiss delivers. onCreate seeds it as a cancelled finish, and the finished and
     * quality-failed events replace it.
     */
    private FingerprintEvent mEvent;
    private Animation mTweenAni;
    private AnimationDrawable aniDrawable;
    /**
     * Wraps aniDrawable so that a callback fires after its frames. Any previous wrapper is stopped
     * before a new animation starts.
     */
    private AnimationDrawableListener aniDrawableListner;

    private OrientationEventListener orientationListener;

    protected TextView mDialogTitleTextView;
    protected ImageView mDialogLogoIconView;
    /**
     * Alpha from the "transparency" key, in the range 0 to 255.
     */
    protected int mDialogBgTransparency;
    /**
     * From "touchoutside". When true, a touch outside the animation box dismisses the dialog.
     */
    protected boolean mDialogTouchOutside;
    private String mPermission;
    /**
     * From "password", true by default. False selects the no_pwd layouts and makes sensor errors
     * dismiss instead of opening the backup dialog.
     */
    private boolean mEnableBackup;

    /**
     * Info image and text saved just before a rotation replaces the layout, and put back by
     * initLayout.
     */
    protected Drawable mBackupInfoImage;
    protected String mBackupInfoText;
    private String mDialogTitleText;
    private int mDialogTitleColor;
    private String mDialogIconName;

    /**
     * Reads the caller's options from params, which must not be null. Each missing key falls back
     * to a default: backup on, no title or icon, the default title colour and alpha, and
     * touch-outside off. The caller component is only resolved when the base class supplied a
     * dialog manager.
     */
    public IdentifyFingerprintDialog(FingerprintManagerService service, Context context, String permission,
            Bundle params) {
        super(context, service);
        mHandler = new Handler(context.getMainLooper());
        mPermission = permission;
        mEnableBackup = params.getBoolean("password", true);
        mDialogTitleText = params.getString("titletext", null);
        mDialogTitleColor = params.getInt("titlecolor", DIALOG_TITLE_COLOR_DEFAULT);
        mDialogIconName = params.getString("iconname", null);
        mDialogBgTransparency = params.getInt("transparency", DIALOG_BG_TRANSPRENCY);
        mDialogTouchOutside = params.getBoolean("touchoutside", false);//APP specific configuration related touch outside dialog
        if (mIdentifyDialogManager != null) {
            mCallerComponentName = mIdentifyDialogManager.getCallerClient().getComponentName();
        }
    }

    @Override
    public void onFingerprintEvent(FingerprintEvent event) {
        // After cleanUpLayoutResources has run, mHandler is null. Any events that arrive after a
        // dismiss or a switch to backup are therefore dropped here.
        if (event == null || mHandler == null) {
            FingerprintLog.e(TAG, "onFingerprintEvent: Invalid Event");
            return;
        }

        switch(event.eventId) {
            case 11: // IDENTIFY_READY
                FingerprintLog.i(TAG, "IDENTIFY_READY");
                mIsDetecedFinger = false;
                //Only the first ready event is delivered to the client
                if (mIsFirstReady) {
                    mIsFirstReady = false;
                    deliverEventToClient(event);
                }
                break;
            case 12: // IDENTIFY_STARTED
                FingerprintLog.i(TAG, "IDENTIFY_STARTED");
                // onKey reads this to defer a Home press while the finger is on the sensor.
                mIsDetecedFinger = true;
                deliverEventToClient(event);

                // The standby arrow fades out once a finger is detected. The listener hides it
                // when the fade ends, so it does not reappear at full opacity.
                if (mScrollImage != null) {
                    mScrollImage.clearAnimation();
                    mTweenAni = AnimationUtils.loadAnimation(mContext, R.anim.spass_tween_arrow_fadeout);
                    mScrollImage.startAnimation(mTweenAni);
                    mTweenAni.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mScrollImage != null) {
                                mScrollImage.clearAnimation();
                                mScrollImage.setVisibility(View.GONE);
                            }
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationStart(Animation animation) {}
                    });
                }
                break;
            case 13: // IDENTIFY_FINISHED
                FingerprintLog.i(TAG, "IDENTIFY_FINISHED : " + (event.eventResult == 0 ? "Success" : "Fail"));

                // finishing spass dialog when sensor is not found
                if ((event.eventStatus == 7) &&
                        !mIsSensorRemoved) {
                    FingerprintLog.i(TAG, "SENSOR_ERROR : SENSOR NOT FOUND");
                    Toast.makeText(mToastContext, R.string.spass_sensor_is_not_found, 1000).show();
                    if (mEnableBackup == false) {
                        dismiss();
                    } else {
                        showBackupDialog();
                    }
                } else {
                    // Any finished event ends a pending deferred Home press.
                    mIsHomeKeyPressed = false;
                    // Kept so that dismiss and startFailedAnimation work from the latest result.
                    mEvent = event;
                    mIsSucceed = (event.eventResult == 0) ? true : false;
                    if (mIsSucceed) {
                        startSucceedAnimation();
                    } else {
                        int resultId = event.eventStatus;
                        switch (resultId) {
                            case 8: // user cancelled
                                // A cancel issued by the LockedOut stage returns as a user cancel.
                                // The flag swallows that one event, so the dialog stays up for the
                                // countdown.
                                if (!mIsInternalCancel) {
                                    FingerprintLog.i(TAG, "STATUS_USER_CANCELLED");
                                    dismiss();
                                } else {
                                    FingerprintLog.i(TAG, "Internal Cancel. Do not dismiss dialog.");
                                    mIsInternalCancel = false;
                                }
                                break;
                            case 4: // timeout
                                FingerprintLog.i(TAG, "STATUS_TIMEOUT");
                                // Hides every control except the info text, shows the timeout
                                // message, and posts a dismiss for CLOSE_DIALOG_TEXT_TIME. If the
                                // dialog is dismissed first, cleanUpLayoutResources removes that
                                // post.
                                if (!mIsBackupState) {
                                    if (aniDrawableListner != null) {
                                        aniDrawableListner.stop();
                                    }
                                    if (mUnlockButton != null) {
                                        mUnlockButton.setVisibility(View.GONE);
                                    }

                                    if (mUnlockLine != null) {
                                        mUnlockLine.setVisibility(View.GONE);
                                    }

                                    if (mInfoImage != null) {
                                        mInfoImage.setVisibility(View.GONE);
                                    }
                                    if (mScrollImage != null) {
                                        mScrollImage.clearAnimation();
                                        mScrollImage.setVisibility(View.GONE);
                                    }
                                    if (mDialogTitleTextView != null) {
                                        mDialogTitleTextView.setVisibility(View.GONE);
                                    }

                                    if (mDialogLogoIconView != null) {
                                        mDialogLogoIconView.setVisibility(View.GONE);
                                    }

                                    if (mCloseButton != null) {
                                        mCloseButton.setVisibility(View.GONE);
                                    }
                                    setInfoText(mContext.getResources().getString(R.string.spass_status_timeout));
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                        }
                                    }, CLOSE_DIALOG_TEXT_TIME);
                                }
                                break;
                            case 122: // database failure
                                FingerprintLog.i(TAG, "STATUS_IDENTIFY_FAILURE_DATABASE_FAILURE");
                                // The alert uses its own system window, so it stays on screen
                                // after this dialog dismisses. Its OK button calls dismiss again,
                                // but isShowing is then false, so no second event is delivered.
                                showDatabaseFailureDialog();
                                dismiss();
                                break;
                            // Finish statuses 11 and 12 play the failure animation, which also
                            // requests identify again. Any other failure status leaves the dialog
                            // unchanged.
                            case 11:
                            case 12:
                                startFailedAnimation();
                                break;
                        }
                    }
                }
                break;
            case 14: // IDENTIFY_STATUS
                FingerprintLog.i(TAG, "IDENTIFY_STATUS");
                switch(event.eventStatus) {
                    case 20: // quality failed
                        //Error cases
                        mIsSucceed = false;
                        mEvent = event;

                        startFailedAnimation();
                        // startFailedAnimation has just refreshed mQualityMessage from this event,
                        // so a deferred Home press is only honoured for quality code 8192.
                        if (mIsHomeKeyPressed && mQualityMessage == 8192) {
                            FingerprintLog.e(TAG, "STATUS_QUALITY_FAILED: HOME KEY PRESSED");
                            launchHomeScreen();
                        }
                        mIsHomeKeyPressed = false;
                        break;
                    case 7: // sensor failure
                        FingerprintLog.i(TAG, "SENSOR_ERROR : SENSOR IS REMOVED");
                        mIsSensorRemoved = true;
                        mQualityMessage = 0;
                        Toast.makeText(mToastContext, R.string.spass_sensor_is_not_responding, 1000).show();
                        if (mEnableBackup == false) {
                            dismiss();
                        } else {
                            showBackupDialog();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Builds a non-cancelable alert with a system-alert window type, so it can appear outside any
     * activity. The OK button closes the alert and dismisses this dialog.
     */
    private void showDatabaseFailureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.fingerprint_DB_title)
                .setMessage(R.string.fingerprint_DB_corrupted)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
    }

    /**
     * Cancels the service request tied to this dialog's token. dismiss and showBackupDialog both
     * call it before they release resources.
     */
    protected void detachClient() {
        if (mFpmsService != null && mToken != null) {
            mFpmsService.cancel(mToken);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEvent = new FingerprintEvent();
        mEvent.eventId = 13;
        mEvent.eventResult = -1;
        mEvent.eventStatus = 8;
        mQualityMessage = 0;
        mIsSucceed = false;

        mIsInternalCancel = false;
        mIsFirstReady = true;
        mIsSensorRemoved = false;
        mIsBackupState = false;

        // Read once. When true, initLayout calls setSecondScreenAnimLayout to move the scroll
        // arrow.
        mHasSecondScreen = mContext.getPackageManager().hasSystemFeature("com.sec.feature.cocktailbar");

        // Inflates the first layout now, before the orientation listener starts reporting.
        onConfigurationChanged();

        // The listener fires on every change in sensor angle. onConfigurationChanged only
        // re-inflates when the display rotation itself differs from the last one.
        orientationListener = new OrientationEventListener(mContext) {
            @Override
            public void onOrientationChanged(int orientation) {
                onConfigurationChanged();
            }
        };
        orientationListener.enable();
        setOnKeyListener(this);
    }
    /**
     * "bBackup" saves the text and image only when both views and both values are present.
     * "bRestore" writes the saved values back. On a first layout they are still null, and
     * setAnimationLayout or the lockout countdown then overwrites the text.
     */
    private void backupAndRestoreData(String requestType){
        if(mInfoText!= null && mInfoImage != null){
            if("bBackup".equals(requestType)){
                if(mInfoText.getText() != null && mInfoImage.getDrawable() != null){
                    mBackupInfoText = mInfoText.getText().toString();
                    mBackupInfoImage = mInfoImage.getDrawable();
                }
            } else if("bRestore".equals(requestType)){
                setInfoText(mBackupInfoText);
                mInfoImage.setImageDrawable(mBackupInfoImage);
            }
        }

    }
    /**
     * The save has to happen before setContentView, because the new layout replaces the views. For
     * example, a rotation from ROTATION_0 to ROTATION_90 inflates spass_identify_dialog_90, or the
     * no_pwd_90 variant when backup is off. updateLayout then rebinds every view field.
     */
    private void onConfigurationChanged() {
        orientationScreen = getWindow().getWindowManager().getDefaultDisplay().getRotation();

        if(preOrientationScreen != orientationScreen) {
            backupAndRestoreData("bBackup");
            preOrientationScreen = orientationScreen;
            switch (orientationScreen) {
                case Surface.ROTATION_0:
                    if (mEnableBackup == false) {
                        setContentView(R.layout.spass_identify_dialog_no_pwd);
                    } else {
                        setContentView(R.layout.spass_identify_dialog);
                    }
                    break;
                case Surface.ROTATION_90:
                    if (mEnableBackup == false) {
                        setContentView(R.layout.spass_identify_dialog_no_pwd_90);
                    } else {
                        setContentView(R.layout.spass_identify_dialog_90);
                    }
                    break;
                case Surface.ROTATION_180:
                    if (mEnableBackup == false) {
                        setContentView(R.layout.spass_identify_dialog_no_pwd_180);
                    } else {
                        setContentView(R.layout.spass_identify_dialog_180);
                    }
                    break;
                case Surface.ROTATION_270:
                    if (mEnableBackup == false) {
                        setContentView(R.layout.spass_identify_dialog_no_pwd_270);
                    } else {
                        setContentView(R.layout.spass_identify_dialog_270);
                    }
                    break;
            }

            updateLayout();
        }
    }

    /**
     * True only when the service exists and returns 0 for this token and permission.
     */
    private boolean identify() {
        return mFpmsService != null ? mFpmsService.identify(mToken,mPermission) == 0 : false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FingerprintLog.e(TAG, "onStart");
        boolean isError = true;
        if (mIsFingerprintLockedOut) {
            FingerprintLog.d(TAG, "Identify request is denied and Screen is Locked out");
        } else {
            if (mFpmsService.isSensorReady() && identify() ) {
                // Home is captured only after the service has accepted the request.
                disalbeHomeKey();
                isError = false;
            }
            if (isError) {
                Toast.makeText(mToastContext, R.string.spass_sensor_is_not_found, 1000).show();
                if (mEnableBackup == false) {
                    dismiss();
                } else {
                    showBackupDialog();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void dismiss() {
        enableHomeKey();
        detachClient();
        cleanUpLayoutResources();
        try {
            if (isShowing()) {
                // A close or Back press sends a cancel, and a touch outside keeps the id and
                // result but sets status 13. Otherwise the stored event goes out, with failures
                // forced to a finished event with result -1, unless a switch to backup is under
                // way.
                if (mEvent != null) {
                    //In case the close button is clicked, IDENTIFY_FINISHED event to be sent.
                    if(mIsCloseButtonPressed){
                        mIsCloseButtonPressed = false;
                        mEvent.eventId = 13;
                        mEvent.eventResult = -1;
                        mEvent.eventStatus = 8;
                        deliverEventToClient(mEvent);
                    } else if (mIsdismissTouchOutside) {
                        mIsdismissTouchOutside = false;
                        //sending proper error message rather than STATUS_USER_CANCELLED.
                        mEvent.eventStatus = 13;
                        deliverEventToClient(mEvent);
                    } else {
                        // Launch backup Password dialog without event delivery
                        if(!mIsDropEvent) {
                            if(!mIsSucceed){
                                mEvent.eventResult = -1;
                                mEvent.eventId = 13;
                            }
                            deliverEventToClient(mEvent);
                        } else {
                            FingerprintLog.i(TAG, "dismiss: Launch backup Password dialog!");
                        }
                    }
                } else {
                    FingerprintLog.i(TAG, "dismiss: FingerprintEvent is null!! Cannot send event!");
                }
            }
            super.dismiss();
        } catch (Exception pe) {
            FingerprintLog.i(TAG, "dismiss() : already dismissed");
            if (pe != null) {
                pe.printStackTrace();
            }
        }
    }

    /**
     * Synchronized with the animation methods that read the same fields. It drops the view
     * references and click listeners, every pending post on the handler, the orientation listener
     * and the animation wrapper. The countdown is cancelled, but its reference is kept.
     */
    private synchronized void cleanUpLayoutResources() {
        mAnimationBox = null;
        mAnimationImage = null;
        mScrollImage = null;
        mInfoText = null;
        mInfoImage = null;

        if (mUnlockButton != null) {
            mUnlockButton.setOnClickListener(null);
            mUnlockButton = null;
        }


        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
            mCloseButton = null;
        }

        if (aniDrawable != null) {
            aniDrawable.setCallback(null);
            aniDrawable = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }


        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        // Stopped even when its frames have ended, so its pending end callback can't run later.
        if (aniDrawableListner != null) {
            aniDrawableListner.stop();
            aniDrawableListner = null;
        }

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    /**
     * Bounds are half-open. For a view with left 100 and right 300, x = 300 is outside and x = 100
     * is inside.
     */
    private boolean pointInside(int x, int y, View view) {
        boolean retVal = false;
        if( view != null ) {
            final int left = view.getLeft();
            final int right = view.getRight();
            final int top = view.getTop();
            final int bottom = view.getBottom();
            // The coordinates are compared to the view's position inside its parent.
            retVal = (x >= left) && (x < right) && (y >= top) && (y < bottom);
        }
        return retVal;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean bRet = true;
        if (mDialogTouchOutside) {//APP specific configuration related touch outside dialog
            ViewGroup vg = (ViewGroup) findViewById(R.id.identify_animation_box);
            if (vg != null) {
                final int x = (int) ev.getX();
                final int y = (int) ev.getY();
                if (pointInside(x, y, mAnimationBox) == false) {
                    mIsdismissTouchOutside = true;
                    dismiss();
                    return bRet;
                }
            }
        }
        bRet = super.dispatchTouchEvent(ev);
        return bRet;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // if dialog lost its focus, it will go away
        if (!hasFocus) {
            FingerprintLog.d(TAG, "Fingerprint onWindowFocusChanged, dismiss()");
            dismiss();
        }
    }

    /**
     * Runs on every inflate. Because onCreate runs before onStart, a lockout found here sets
     * mIsFingerprintLockedOut in time for onStart to skip identify.
     */
    protected void updateLayout() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//hide status bar
        initLayout();
        if (Config.getRemaingTimeToUnlock() > 0)  {
            mIsFingerprintLockedOut = true;
            handleLockoutFingerprint();
        } else {
            setAnimationLayout();
        }
    }

    /**
     * Called after each setContentView. Every view field is looked up again, because the previous
     * references belong to the replaced layout.
     */
    protected void initLayout() {
        mDialogOutsideBox = (RelativeLayout)findViewById(R.id.identify_outside);
        mAnimationBox = (RelativeLayout) findViewById(R.id.identify_animation_box);
        mAnimationImage = (ImageView) findViewById(R.id.identify_dialog_animation_image);

        mInfoText = (TextView) findViewById(R.id.identify_dialog_info_text);
        mInfoImage = (ImageView) findViewById(R.id.identify_dialog_info_image);

        mCloseButton = (ImageButton) findViewById(R.id.identify_close_button);
        mUnlockButton = (ImageView) findViewById(R.id.identify_unlock_btn);
        mUnlockLine = (ImageView) findViewById(R.id.identify_unlock_line);
        mScrollImage = (ImageView) findViewById(R.id.identify_dialog_scroll_image);

        mDialogTitleTextView = (TextView) findViewById(R.id.identify_title);
        mDialogLogoIconView = (ImageView) findViewById(R.id.identify_logo);

        if(mDialogOutsideBox != null){
            //APP Specific configuration related to dialog background transparency
            if(mDialogBgTransparency != DIALOG_BG_TRANSPRENCY){
                mDialogOutsideBox.getBackground().setAlpha(mDialogBgTransparency);
            } else {
                mDialogOutsideBox.getBackground().setAlpha(DIALOG_BG_TRANSPRENCY);
            }
            mDialogOutsideBox.refreshDrawableState();
        }
        //Applying APP specific configurations related to DialogTitleTextView, DialogTitleTextColor, DialogLogoIconView.
        if(mDialogTitleTextView != null){
            if(mDialogTitleText != null){
                mDialogTitleTextView.setText(mDialogTitleText);
                mDialogTitleTextView.setTextColor(mDialogTitleColor);
                mDialogTitleTextView.setSelected(true);
                mDialogTitleTextView.setVisibility(View.VISIBLE);

            }else{
                mDialogTitleTextView.setVisibility(View.GONE);
            }
        }
        if(mDialogLogoIconView != null){
            if(mDialogIconName != null){
                // Looked up by name in the caller's package. The icon is hidden when the lookup
                // fails or returns the same drawable object the layout already holds.
                Drawable iconImage = getIconResource(mDialogIconName);
                Drawable defaultImage = mDialogLogoIconView.getDrawable();

                if( iconImage == null || iconImage == defaultImage){
                    mDialogLogoIconView.setVisibility(View.GONE);
                }else{
                    mDialogLogoIconView.setImageDrawable(iconImage);
                    mDialogLogoIconView.setVisibility(View.VISIBLE);
                }
            }else{
                mDialogLogoIconView.setVisibility(View.GONE);
            }
        }
        if(mHasSecondScreen) {
            setSecondScreenAnimLayout();
        }

        // Puts back the text and image that were saved before the rotation, now that the new views
        // are bound.
        backupAndRestoreData("bRestore");

        mBackupType = 1;
        //Back up type override
        if (mBackupType > 3){
            //Non-eligible  back up type
            if (mBackupType < 1){
                mBackupType = 1;
            }
        }

        // Tapping the unlock button hands over to the backup dialog.
        if (mUnlockButton != null) {
            mUnlockButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showBackupDialog();
                }
            });

            // Returns false so the click listener still fires. In the light theme, releasing the
            // button sets its image to ic_webpass_alternative.
            mUnlockButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if(mUnlockButton != null){

                        if(event.getAction()== event.ACTION_DOWN) {
                            //do nothing
                        }else if(event.getAction()== event.ACTION_UP) {
                            if(mDeviceTheme == IdentifyDialogManager.VIEW_DEVICE_DEFAULT_LIGHT){
                               mUnlockButton.setImageResource(R.drawable.ic_webpass_alternative);
                            }
                        }
                    }
                    return false;
                }
            });
        }

        // The flag makes dismiss deliver a cancel-style finished event.
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsCloseButtonPressed = true;
                    dismiss();
                }
            });
        }
    }

    /**
     * Expects the layout to contain the scroll image, since its params are read without a check.
     * For each rotation, centring is removed and dp margins are converted to pixels. For example,
     * 184 dp at density 2.0 gives a 368 px left margin for ROTATION_0.
     */
    private void setSecondScreenAnimLayout() {
        RelativeLayout.LayoutParams nParam = (RelativeLayout.LayoutParams)mScrollImage.getLayoutParams();
        switch (orientationScreen) {
            case Surface.ROTATION_0:
                nParam.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                nParam.removeRule(RelativeLayout.CENTER_VERTICAL);
                int leftParamDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 184, mContext.getResources().getDisplayMetrics());
                int bottomParamDP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,mContext.getResources().getDisplayMetrics());
                nParam.setMargins(leftParamDP, 0, 0, bottomParamDP);
                break;
            case Surface.ROTATION_90:
                nParam.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                nParam.removeRule(RelativeLayout.CENTER_VERTICAL);
                int topParamDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, mContext.getResources().getDisplayMetrics());
                int rightParamDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
                nParam.setMargins(0, topParamDP, rightParamDP, 0);
                break;
            case Surface.ROTATION_180:
                nParam.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                nParam.removeRule(RelativeLayout.CENTER_VERTICAL);
                leftParamDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, mContext.getResources().getDisplayMetrics());
                topParamDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
                nParam.setMargins(leftParamDP, topParamDP, 0, 0);
                break;
            case Surface.ROTATION_270:
                nParam.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                nParam.removeRule(RelativeLayout.CENTER_VERTICAL);
                leftParamDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
                topParamDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 183, mContext.getResources().getDisplayMetrics());
                nParam.setMargins(leftParamDP, topParamDP, 0, 0);
                break;
        }
    }

    /**
     * Follows the dialog's device theme and uses a system dialog window, so it stays visible after
     * this dialog has already been dismissed.
     */
    private void showAlertDialog(String attemptsMessages) {
        int dialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        if (mDeviceTheme == IdentifyDialogManager.VIEW_DEVICE_DEFAULT_LIGHT) {
            dialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        }
        AlertDialog dialog = new AlertDialog.Builder(mContext, dialogTheme)
                .setTitle(mContext.getString(R.string.dialog_header))
                .setMessage(attemptsMessages)
                .setNeutralButton(android.R.string.ok, null)
                .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
    }

    /**
     * The overall failure count chooses the response. At 1 it shows the message for 5 attempts and
     * 30 seconds. At 3 it shows the 15-attempt message. At any other count it stays in the dialog
     * with a countdown. The constants only fill the format arguments of the strings.
     */
    private void showLockoutAttentionDialog(){
        final int FAILED_ATTEMPTS_BEFORE_FIRST_TIMEOUT = 5;
        final int FAILED_ATTEMPTS_BEFORE_SECOND_TIMEOUT = 15;
        final int SECONDS_FOR_FIRST_TIMEOUT = 30;

        String message = null;

        if (Config.getOverallFailedFingerprintAttempts() == 1) {
            dismiss();
            message = mContext.getString(R.string.lockpattern_5_incorrent_attempts, FAILED_ATTEMPTS_BEFORE_FIRST_TIMEOUT, SECONDS_FOR_FIRST_TIMEOUT);
            showAlertDialog(message);
        } else if (Config.getOverallFailedFingerprintAttempts() == 3) {
            dismiss();
            message = mContext.getString(R.string.lockpattern_15_incorrent_attempts, FAILED_ATTEMPTS_BEFORE_SECOND_TIMEOUT, FAILED_ATTEMPTS_BEFORE_FIRST_TIMEOUT, SECONDS_FOR_FIRST_TIMEOUT);
            showAlertDialog(message);
        } else {
            handleLockoutFingerprint();
        }
    }

    /**
     * Enters the locked-out stage and replaces any earlier timer. It then counts down from
     * Config's remaining time at Config's interval. onTick shows whole seconds, so 4500 ms reads
     * as 4, and exactly 1 second uses the singular string.
     */
    public void handleLockoutFingerprint() {
        updateStage(Stage.LockedOut);

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }

        if (mScrollImage != null) {
            mScrollImage.clearAnimation();
            mScrollImage.setVisibility(View.GONE);
        }

        FingerprintLog.d(TAG, "CountdownTimer: start");
        mCountdownTimer = new CountDownTimer(Config.getRemaingTimeToUnlock(), Config.FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                int secondsCountdown = (int) (millisUntilFinished / 1000);
                if (mInfoText != null) {
                    String countdownText = null;
                    String header = mContext.getString(R.string.lockpattern_too_many_incorrent_attempts) + System.getProperty("line.separator");
                    if(secondsCountdown == 1) {
                        countdownText = header+mContext.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer_1_second);
                    }else{
                         countdownText = header+mContext.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, secondsCountdown);
                    }
                    mInfoText.setText(countdownText);
                }
            }

            @Override
            public void onFinish() {
                FingerprintLog.d(TAG, "CountdownTimer: onFinish");

                if (mCountdownTimer != null) {
                    mCountdownTimer.cancel();
                    mCountdownTimer = null;
                }

                // At the overall maximum, fingerprint is given up and the backup dialog opens.
                // Below it, the unlock stage restores the prompt and sends a new identify request.
                if(Config.getOverallFailedFingerprintAttempts() >= Config.ATTEMPT_OVERALL_MAX){
                    showBackupDialog();
                }else{
                    updateStage(Stage.UnlockFingerprint);
                }
            }
        }.start();
    }

    /**
     * UnlockFingerprint re-enables the box, restores the prompt and requests identify. LockedOut
     * disables input and stops the animations.
     */
    private void updateStage(Stage stage) {

        FingerprintLog.d(TAG, "stage " + stage);

        switch (stage) {
            case UnlockFingerprint:
                mIsFingerprintLockedOut = false;
                if (mAnimationBox != null) {
                    mAnimationBox.setEnabled(true);
                }

                if (mInfoImage != null) {
                    mInfoImage.setVisibility(View.GONE);
                }
                setInfoText(mContext.getResources().getString(R.string.swipe_your_finger));
                startStandbyAnimation();
                // No new request is sent if the service still has one pending.
                if (!mFpmsService.hasPendingCommand()){
                    identify();
                }
                break;
            case LockedOut:
                mIsFingerprintLockedOut = true;

                // Marks the cancel as internal, so the finished event it triggers does not dismiss
                // the dialog.
                if (mFpmsService.hasPendingCommand()) {
                    mIsInternalCancel = true;
                    mFpmsService.cancel(mToken);
                }

                if (mAnimationBox != null) {
                    mAnimationBox.setEnabled(false);
                }
                if (mAnimationImage != null) {
                    mAnimationImage.setVisibility(View.GONE);
                }

                if (mInfoImage != null) {
                    mInfoImage.setVisibility(View.GONE);
                }

                if (aniDrawableListner != null) {
                    aniDrawableListner.stop();
                }

                // Removes the pending prompt restore, so it cannot overwrite the countdown text.
                if (mHandler != null && mErrClearRunnable != null) {
                    mHandler.removeCallbacks(mErrClearRunnable);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        mIsCloseButtonPressed = true;
        super.onBackPressed();
    }

    /**
     * Also runs after a rotation. It redraws whichever state was showing: the failure animation,
     * the success path, or the standby prompt. The new empty AnimationDrawable is replaced when a
     * failure animation starts.
     */
    protected void setAnimationLayout() {

        if (mAnimationBox != null) {
            mAnimationBox.setVisibility(View.VISIBLE);
        }
        aniDrawable = new AnimationDrawable();
        if (mIsFailState) {
            startFailedAnimation();
        } else if (mIsSucceed) {
            startSucceedAnimation();
        } else {
            if (mInfoImage != null) {
                mInfoImage.setVisibility(View.GONE);
            }
            setInfoText(mContext.getResources().getString(R.string.swipe_your_finger));
            startStandbyAnimation();
        }
    }

    /**
     * Resolves the caller's package resources and looks up a drawable named iconName. It returns
     * null when the package is not found or the identifier is 0. It needs mIdentifyDialogManager
     * to be set.
     */
    private Drawable getIconResource(String iconName) {
        FingerprintLog.e(TAG, "getIconResource called");
        Resources res = null;
        String pkgName = mIdentifyDialogManager.getCallerClient().getPackageName();
        PackageManager pm = mContext.getPackageManager();
        Drawable iconImage = null;
        try {
            res = pm.getResourcesForApplication(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return iconImage;
        }

        if (res == null) {
             FingerprintLog.d(TAG, "resource is not ready");
        } else {

             int resourceId = res.getIdentifier(iconName, "drawable", pkgName);

             FingerprintLog.e(TAG, "getLogoResource: logoPath = " + iconName
                        + "resourceId = " + resourceId);
             if (resourceId == 0) {
                         FingerprintLog.d(TAG, "resourceId is invalid");
             } else {
                        iconImage = res.getDrawable(resourceId);
             }
        }
        return iconImage;
    }

    /**
     * Also announces the text to accessibility services, so status changes are spoken.
     */
    private void setInfoText(String msg) {
        if (mInfoText != null) {
            mInfoText.setText(msg);
            mInfoText.announceForAccessibility(msg);
        }
    }

    /**
     * Hides the result image and replays the standby tween on the scroll arrow.
     */
    protected synchronized void startStandbyAnimation() {

        FingerprintLog.d(TAG, "startStandbyAnimation called");

        if (mAnimationImage != null) {
            mAnimationImage.setVisibility(View.GONE);
        }
        if( mScrollImage != null) {
            mScrollImage.clearAnimation();
            mScrollImage.setVisibility(View.VISIBLE);
            mTweenAni = AnimationUtils.loadAnimation(mContext, R.anim.spass_tween_standby_white);
            mScrollImage.startAnimation(mTweenAni);
        }
    }

    /**
     * Stops any previous wrapper and marks the fail state. It shows the quality feedback and
     * animation taken from mEvent, then schedules the re-request and the prompt restore. The cast
     * expects the quality animation to be an AnimationDrawable.
     */
    protected synchronized void startFailedAnimation() {
        if (aniDrawableListner != null) {
            aniDrawableListner.stop();
        }

        mIsFailState = true;

        if (mEvent != null) {
                mQualityMessage =  mEvent.getImageQuality();
                setInfoText(mEvent.getImageQualityFeedback());
        }

        if (mInfoImage != null) {
             mInfoImage.setImageDrawable(FingerprintManager.getImageQualityAnimation(mQualityMessage,mContext));
             mInfoImage.setVisibility(View.VISIBLE);
             aniDrawable = (AnimationDrawable) mInfoImage.getDrawable();
        }

        resetErrorMsgAndRequest();

        if (aniDrawable != null) {
            // When the frames end, remaining lockout time leads to Config.setRemaingTimeToUnlock
            // and the lockout attention dialog. With no lockout, the standby animation resumes.
            aniDrawableListner = new AnimationDrawableListener(aniDrawable) {
                @Override
                void onAnimationEnd() {
                    mIsFailState = false;
                    if (Config.getRemaingTimeToUnlock() > 0) {
                        Config.setRemaingTimeToUnlock();
                        showLockoutAttentionDialog();
                    } else {
                        startStandbyAnimation();
                    }
                }
            };
        }
        if( aniDrawableListner != null) {
            aniDrawableListner.start();
        }
    }

    /**
     * Hides the result views and dismisses. Because mIsSucceed is true, dismiss delivers the
     * finished event unchanged.
     */
    protected synchronized void startSucceedAnimation() {

        FingerprintLog.d(TAG, "startSucceedAnimation called");

        if (aniDrawableListner != null) {
            aniDrawableListner.stop();
        }

        if(mScrollImage != null) {
            mScrollImage.setBackground(null);
            mScrollImage.setVisibility(View.GONE);
        }
        if (mInfoImage != null) {
            mInfoImage.setVisibility(View.GONE);
        }
        dismiss();
    }

    /**
     * Makes two posts. After IDENTIFY_TERM it re-requests identify and shows the arrow. After
     * CLOSE_ERR_MSG it restores the prompt. Only the latest restore is kept, while re-identify
     * posts are removed only by cleanUpLayoutResources.
     */
    private void resetErrorMsgAndRequest() {
        if(mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    identify();
                    if (mScrollImage != null) {
                        mScrollImage.setVisibility(View.VISIBLE);
                        mTweenAni = AnimationUtils.loadAnimation(mContext, R.anim.spass_tween_arrow_show);
                        mScrollImage.startAnimation(mTweenAni);
                    }
            }}, IDENTIFY_TERM);

            if (mErrClearRunnable != null) {
                mHandler.removeCallbacks(mErrClearRunnable);
            }

            mErrClearRunnable = new Runnable() {
                @Override
                public void run() {
                    if( mInfoImage != null) {
                        mInfoImage.setImageDrawable(null);
                        mInfoImage.setVisibility(View.GONE);
                    }
                    setInfoText(mContext.getResources().getString(R.string.swipe_your_finger));
                }
            };
            mHandler.postDelayed(mErrClearRunnable, CLOSE_ERR_MSG);
        }
    }

    /**
     * Returns false when there is no caller component, no key manager instance, or a remote
     * exception. The home-key flags only change when this returns true.
     */
    private boolean requestSystemKeyEvent(int keyCode, boolean enable) {
        boolean bRet = false;
        if (mCallerComponentName == null) {
            FingerprintLog.e(TAG, "requestSystemKeyEvent: ComponentName is null");
        } else {
            SystemKeyManager wm = SystemKeyManager.getInstance();
            if (wm != null) {
                try {
                    bRet = wm.requestSystemKeyEvent(keyCode, mCallerComponentName, enable);
                } catch (RemoteException e) {
                    FingerprintLog.e(TAG, "requestSystemKeyEvent - " + e);
                }
            }
        }
        return bRet;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here may not be an activity.
     */
    private void launchHomeScreen() {
        Intent homePressIntent = new Intent(Intent.ACTION_MAIN);
        homePressIntent.addCategory(Intent.CATEGORY_HOME);
        homePressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(homePressIntent);
    }

    private void disalbeHomeKey() {
        if (!mIsDisalbedHomeKey) {
            if (requestSystemKeyEvent(KeyEvent.KEYCODE_HOME, true)) {
                mIsDisalbedHomeKey = true;
            }
        }
    }

    private void enableHomeKey() {
        // Called by every dismiss. The flag is cleared only when the release request succeeds.
        if (requestSystemKeyEvent(KeyEvent.KEYCODE_HOME, false)) {
            mIsDisalbedHomeKey = false;
        }
    }

    /**
     * Setting mIsDropEvent first means the dismiss that follows delivers nothing. The request and
     * resources are released before the manager switches to the backup dialog.
     */
    private void showBackupDialog() {
        FingerprintLog.d(TAG, "showBackupDialog: called");
        mIsDropEvent = true;
        detachClient();
        cleanUpLayoutResources();
        mFpmsService.getIdentifyDialogManager().switchDialog(IdentifyDialogManager.DIA_TYPE_BACKUP);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // While a finger is down, the home action is deferred to the quality-failed handling.
        // Returning false leaves the key for normal processing.
        if (keyCode == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_UP) {
            if (mIsDetecedFinger) {
                mIsHomeKeyPressed = true;
                FingerprintLog.i(TAG, "onKey: Finger Detected & Home key pressed");
            } else {
                launchHomeScreen();
            }
        }
        return false;
    }

    /**
     * Extends AnimationDrawable but only delegates to the wrapped drawable. The end is detected by
     * a timer that equals the sum of the frame durations, not by a drawable callback.
     */
    public abstract class AnimationDrawableListener extends AnimationDrawable {

        Handler mAnimationHandler;
        Runnable mRunnable;
        AnimationDrawable anim;

        public AnimationDrawableListener(AnimationDrawable aniDrawable) {
            anim = aniDrawable;
        }

        @Override
        public void start() {
            if( anim != null) {
                anim.start();

                // new Handler() binds to the calling thread's looper. The shown callers reach
                // start from main-thread callbacks.
                mAnimationHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onAnimationEnd();
                    }
                };
                // The delay is the sum of all frame durations. For example, frames of 100, 100 and
                // 200 ms post onAnimationEnd after 400 ms.
                mAnimationHandler.postDelayed(mRunnable, getTotalFrameDuration());
            }
        }

        @Override
        public void stop() {
            if( anim != null) {
                if(anim.isRunning()) {
                    anim.stop();
                }
                anim.setCallback(null);
                anim = null;
            }

            if (mAnimationHandler != null) {
                mAnimationHandler.removeCallbacks(mRunnable);
                mAnimationHandler = null;
            }

            mRunnable = null;
        }

        @Override
        public boolean isRunning() {
            return anim != null ? anim.isRunning(): false;
        }

        abstract void onAnimationEnd();

        /**
         * Returns 0 when anim is null or has no frames, so onAnimationEnd is posted with no delay.
         */
        public  int getTotalFrameDuration() {
            int iDuration = 0;

            if(anim != null) {
                for (int i = 0; i < anim.getNumberOfFrames(); i++) {
                    iDuration += anim.getDuration(i);
                }
            }
            return iDuration;
        }
    }
}
