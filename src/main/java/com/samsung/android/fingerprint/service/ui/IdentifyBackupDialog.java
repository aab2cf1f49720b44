/*
 * Shows a full-screen system dialog where the user types a backup password instead of a
 * fingerprint, checks it through the fingerprint service and reports the outcome to the client
 * through the base class. onCreate records a default result event and picks the portrait or
 * landscape layout from the display rotation. An orientation listener repeats that choice, and the
 * typed text and guide text carry across each layout swap. updateLayout either shows password
 * entry or, while lock time remains, a countdown that rebuilds the layout when it ends.
 * verifyPassword rewrites the shared mEvent, and dismiss delivers it at most once, after the
 * views, handler, listener and timer are cleared.
 */
package com.samsung.android.fingerprint.service.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.service.FingerprintManagerService;
import com.samsung.android.fingerprint.service.R;
import com.samsung.android.fingerprint.service.util.Config;
import com.samsung.android.fingerprint.service.util.FingerprintLog;

public class IdentifyBackupDialog extends IdentifyBaseDialog{
    private static final String TAG = "IdentifyBackupDialog";
    protected LinearLayout mAltPasswordBox;
    protected EditText mAltPassword;
    protected TextView mAltPasswordGuide;
    protected Button mCancelButton;
    protected Button mDoneButton;

    private OrientationEventListener orientationListener;
    /**
     * Rotation that was last laid out; -1 matches no Surface rotation constant, so the first
     * onConfigurationChanged call always sets a layout.
     */
    private int preOrientationScreen = -1;
    private int orientationScreen = 0;

    /**
     * Copies of the typed password and the guide text, taken before setContentView swaps layouts
     * and written back into the new views by initLayout.
     */
    protected String mBackupInput;
    protected String mBackupGuide;
    
    /**
     * Result sent to the client: it starts as eventId 13, result -1, status 8 in onCreate and is
     * overwritten by verifyPassword before delivery.
     */
    private FingerprintEvent mEvent;
    /**
     * Stays true until a result has been delivered, so dismiss() reports the recorded result only
     * when nothing was sent yet, and only once.
     */
    private boolean mIsPendingEvent = true;
    /**
     * When true, dismiss sends a status-13 event instead of mEvent's recorded result and clears
     * the flag.
     */
    private boolean mIsdismissTouchOutside = false;
    /**
     * Minimum number of typed characters before the Done button is enabled.
     */
    private static final int PASSWORD_LENGTH = 1;
    /**
     * Both colours share the same RGB part; the disabled one only lowers alpha from 0xFF to 0x66.
     */
    private static final int BUTTON_TEXTCOLOR_ENABLE = 0xFF0094B0;
    private static final int BUTTON_TEXTCOLOR_DISABLE = 0x660094B0;
    /**
     * Runs on the main looper and carries the delayed keyboard and guide-text runnables and the
     * success message; cleanUpLayoutResources clears it and drops it.
     */
    private H mHandler;
    private Runnable mPasswordTextRunnable;
    private Runnable mSIPRunnable;
    /**
     * Delay in milliseconds before the wrong-password text goes back to the normal guide.
     */
    private static final int CLOSE_ERR_MSG = 5000;
    /**
     * Pixel height below which the hidden bottom part of the screen is not treated as an on-screen
     * keyboard.
     */
    private static final int MINIMUM_HEIGHT_OF_KEYPAD = 200;

    public IdentifyBackupDialog(FingerprintManagerService service, Context context) {
        super(context,service);
        mHandler = new H(mContext.getMainLooper());
    }

    /**
     * Delivers a success asynchronously: verifyPassword posts MSG_VERIFY_SEND, and handling it
     * sends mEvent, clears the pending flag, then closes the dialog.
     */
    private class H extends Handler {
        private static final int MSG_VERIFY_SEND = 10524;
        public H(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VERIFY_SEND:
                    deliverEventToClient(mEvent);
                    // Must be cleared before dismiss(), which would otherwise deliver the same
                    // event a second time.
                    mIsPendingEvent = false;
                    dismiss();
                    break;
                default:
                    FingerprintLog.w(TAG,"There is no matched handle case");
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Fingerprint events are ignored; this dialog reacts only to typed input.
     */
    @Override
    public void onFingerprintEvent(FingerprintEvent event){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Default result: if the dialog closes without a verified password, dismiss reports this
        // status-8 event.
        mEvent = new FingerprintEvent();
        mEvent.eventId = 13;
        mEvent.eventResult = -1;
        mEvent.eventStatus = 8;

        // First call lays out for the current rotation; preOrientationScreen is still -1, so a
        // layout is always set here.
        onConfigurationChanged();

        // The listener fires on small sensor angle changes, but onConfigurationChanged rebuilds
        // only when the display rotation value differs.
        orientationListener =
            new OrientationEventListener(mContext) {
                @Override
                public void onOrientationChanged(int orientation) {
                    onConfigurationChanged();
                }
            };
        // Stays enabled until cleanUpLayoutResources disables it during dismiss.
        orientationListener.enable();
    }

    /**
     * Mode "bBackup" copies the current views' text into the fields; "bRestore" writes it back,
     * using the standard guide string when no guide was saved. Any other value does nothing.
     */
    private void backupAndRestoreData(String backupOrRestore) {
        if ("bBackup".equals(backupOrRestore)) {
            if (mAltPassword != null && mAltPassword.getText() != null) {
                mBackupInput = mAltPassword.getText().toString();
            }
            
            if (mAltPasswordGuide != null && mAltPasswordGuide.getText() != null) {
                mBackupGuide = mAltPasswordGuide.getText().toString();
            }
        } else if ("bRestore".equals(backupOrRestore)) {
            if (mAltPassword != null) {
                // On the first layout mBackupInput is still null, which TextView shows as empty
                // text.
                mAltPassword.setText(mBackupInput);
            }
            
            if (mAltPasswordGuide != null) {
                if (mBackupGuide == null) {
                    mBackupGuide = mContext.getResources().getString(R.string.spass_backup_password_guide);
                }
                mAltPasswordGuide.setText(mBackupGuide);
            }
        }
    }

    private void onConfigurationChanged() {
        // Value is one of Surface.ROTATION_0 to ROTATION_270; for example, turning to landscape
        // gives ROTATION_90 or ROTATION_270.
        orientationScreen = getWindow().getWindowManager().getDefaultDisplay().getRotation();

        if (preOrientationScreen != orientationScreen) {
            // Saves the text before setContentView replaces the views, or the typed password and
            // guide would be lost on rotation.
            backupAndRestoreData("bBackup");
            preOrientationScreen = orientationScreen;
            switch (orientationScreen) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    setContentView(R.layout.spass_backup_dialog_portrait);
                    break;

                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    setContentView(R.layout.spass_backup_dialog_landscape);
                    break;
            }
            // Finds the views in the new layout again, restores the saved text and reapplies the
            // lockout or password state.
            updateLayout();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Clears the views, handler and timers first, then reports the outcome once: status 13 for a
     * touch outside, otherwise the recorded result (status 8, or 11 after a lockout) when nothing
     * has been delivered yet.
     */
    @Override
    public void dismiss() {
        // Runs before delivery, so queued runnables, timer ticks and orientation callbacks are
        // stopped before the dialog closes.
        cleanUpLayoutResources();
        try{
            if(mIsdismissTouchOutside)
            {
                mIsdismissTouchOutside = false;
                mEvent.eventId = 13;
                mEvent.eventResult = -1;
                mEvent.eventStatus = 13;
                deliverEventToClient(mEvent);
            }
            else if(mIsPendingEvent)
            {
                deliverEventToClient(mEvent);
                mIsPendingEvent = false;
            }
            super.dismiss();
        }catch(Exception e){
            FingerprintLog.i(TAG, "dismiss() : already dismissed");
            if( e != null )
                e.printStackTrace();
        }
    }
    
    /**
     * Drops the view references and stops the handler, orientation listener and countdown; the
     * timer is cancelled but its field is kept.
     */
    private synchronized void cleanUpLayoutResources() {
        mAltPasswordBox = null;
        if(mAltPassword != null)
        {
            mAltPassword.setOnEditorActionListener(null);
            mAltPassword = null;
        }
        mAltPasswordGuide = null;
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        FingerprintLog.d(TAG, "Backup onWindowFocusChanged, hasFocus : " + hasFocus);
        // Losing window focus closes the dialog, which reports the pending result.
        if(!hasFocus){
            dismiss();
        }
    }

    /**
     * Binds the view fields from whichever layout setContentView loaded last, then restores saved
     * text into them; an id missing from that layout leaves its field null, which later code
     * checks.
     */
    protected void initLayout() {
        FingerprintLog.d(TAG,"IdentifyBackupDialog initLayout");
        mAltPasswordBox = (LinearLayout) findViewById(R.id.identify_alternative_password_box);
        mAltPassword = (EditText) findViewById(R.id.identify_alternative_password);
        mAltPasswordGuide = (TextView) findViewById(R.id.identify_alternative_password_guide);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mDoneButton = (Button) findViewById(R.id.done_button);

        backupAndRestoreData("bRestore");
    }

    protected void updateLayout() {

        initLayout();
        // A positive remaining lock time means a lockout from earlier failed attempts is still
        // running, so entry is hidden and a countdown is shown.
        long remainTime = Config.getRemaingTimeToUnlock();

        if (remainTime > 0) {
            handleAttemptLockout();
        } else {
            setPasswordLayout();
        }
    }

    protected void setPasswordLayout() {

        setEditBoxListener();

        if(mAltPassword != null)
        {
            mAltPassword.setVisibility(View.VISIBLE);
            // Puts the cursor after any restored text.
            mAltPassword.setSelection(mAltPassword.getText().length());
            mAltPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if(mAltPasswordBox != null){
            mAltPasswordBox.setVisibility(View.VISIBLE);
        }
        if(mAltPasswordGuide != null){
            // Resets the guide, replacing any wrong-password message that was just restored.
            mAltPasswordGuide.setText(mContext.getResources().getString(R.string.spass_backup_password_guide));
        }
        if (mCancelButton != null) {
            mCancelButton.setEnabled(true);
            mCancelButton.setTextColor(BUTTON_TEXTCOLOR_ENABLE);
        }

        //invoke the keyboard
        if (mSIPRunnable != null) {
            // Drops a keyboard request still queued from an earlier layout, so only one runs.
            mHandler.removeCallbacks(mSIPRunnable);
        }
        mSIPRunnable = new Runnable() {
            @Override
            public void run() {
                if (mAltPassword != null) {
                    mAltPassword.requestFocus();
                }
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(mAltPassword, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
        // Focus and the keyboard request run 100 ms later on the main thread.
        mHandler.postDelayed(mSIPRunnable, 100);
    }

    /**
     * Shows the locked-out state and counts down the remaining lock time. Each tick rewrites the
     * guide text, and the finish rebuilds the layout.
     */
    private void handleAttemptLockout() {

        updateStage();

        // A rotation during lockout calls this again; the old timer is cancelled so two timers do
        // not both write the guide.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        FingerprintLog.d(TAG, "CountdownTimer: start");

        mCountdownTimer = new CountDownTimer(Config.getRemaingTimeToUnlock(), Config.FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds, rounded down: 29,600 ms left shows 29.
                final int secondsCountdown = (int) (millisUntilFinished / 1000);

                if (mAltPasswordGuide != null) mAltPasswordGuide.setText(getLockoutString(secondsCountdown));
            }

            @Override
            public void onFinish() {

                FingerprintLog.d(TAG, "CountdownTimer: onFinish");

                if (mCountdownTimer != null) {
                    mCountdownTimer.cancel();
                    mCountdownTimer = null;
                }

                // updateLayout checks Config's remaining time again; while it is still positive,
                // another countdown starts, otherwise password entry is shown.
                updateLayout();
            }
        }.start();
    }

    /**
     * Two lines joined by the platform line separator: the fixed lockout title, then either the
     * one-second wording or the footer formatted with the seconds count.
     */
    private String getLockoutString(int secondsCountdown) {

        String string = mContext.getString(R.string.lockpattern_too_many_incorrent_attempts) + System.getProperty("line.separator");

        string += ((secondsCountdown == 1) ?
                mContext.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer_1_second) :
                mContext.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, secondsCountdown));

        return string;
    }

    /**
     * Switches to the locked-out look: hides the keyboard and the field, disables Done and leaves
     * Cancel closing the dialog.
     */
    private void updateStage() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(mAltPassword != null)
        {
            if (imm != null) imm.hideSoftInputFromWindow(mAltPassword.getWindowToken(), 0);
            mAltPassword.setVisibility(View.INVISIBLE);
        }
        if (mDoneButton != null) {
            mDoneButton.setEnabled(false);
            mDoneButton.setTextColor(BUTTON_TEXTCOLOR_DISABLE);
        }
        if(mCancelButton != null)
        {
            mCancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){ dismiss(); }
            });
        }
    }

    /**
     * Done is enabled only when the field holds at least PASSWORD_LENGTH (1) characters; without a
     * password field it stays disabled.
     */
    protected void enableButtonIfReady () {
        boolean isReadyPassword = false;

        if (mDoneButton != null) {
            if (mAltPassword != null) {
                if (mAltPassword.getText().toString().length() >= PASSWORD_LENGTH)
                    isReadyPassword = true;
                else
                    isReadyPassword = false;
            }
                
            if (isReadyPassword) {
                mDoneButton.setEnabled(true);
                mDoneButton.setTextColor(BUTTON_TEXTCOLOR_ENABLE);
            } else {
                mDoneButton.setEnabled(false);
                mDoneButton.setTextColor(BUTTON_TEXTCOLOR_DISABLE);
            }
        }
    }

    /**
     * Wires the field's Done/Enter action and its text watcher, sets Done's first state and the
     * button clicks, and on non-tablet screens moves the password box above the keyboard.
     */
    protected void setEditBoxListener () {
        EditText commonEdit = null;

        if (mAltPassword != null) {
            commonEdit = mAltPassword;
        }

        if (commonEdit != null) {
            commonEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // A Done action from the soft keyboard or an Enter key event submits; other
                    // actions are not consumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        verifyPassword();
                        handled = true;
                    }
                    return handled;
                }
            });

            // Each layout build adds the watcher to the new EditText that setContentView created.
            commonEdit.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    enableButtonIfReady();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        // Sets Done's state for text that was restored before the watcher existed.
        enableButtonIfReady();

        if(!isTablet(mContext)){
            View rootLayout = findViewById(R.id.identify_dialog_background);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    View parent = getWindow().getDecorView();
                    parent.getWindowVisibleDisplayFrame(r);
                    // Keyboard height is the root height minus the visible frame's bottom: a root
                    // of 1920 with a visible top of 0 and height of 1100 gives 820 px.
                    int keypadPxSize = parent.getRootView().getHeight() - (r.height() + r.top);
                    if(mAltPasswordBox != null){
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAltPasswordBox.getLayoutParams();
                        if(keypadPxSize > MINIMUM_HEIGHT_OF_KEYPAD && params.bottomMargin != keypadPxSize){
                            params.bottomMargin = keypadPxSize;
                            // Top margin puts the box right above the keyboard: 1920 − 820 − the
                            // box height.
                            params.topMargin = parent.getRootView().getHeight() - keypadPxSize - params.height;
                            // Set only on a change: setting them asks for a new layout, which
                            // calls this listener again.
                            mAltPasswordBox.setLayoutParams(params);
                        }
                    }
                }
            });
        }

        if(mCancelButton != null)
        {
            mCancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){ dismiss(); }
            });
        }
        if(mDoneButton != null)
        {
            mDoneButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){ verifyPassword(); }
            });
        }
    }

    public static boolean isTablet(Context context){
        // True for the large and extra-large size classes, because the masked size values rise
        // from small to xlarge.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the service's verification code for the token given to setToken; ret stays 0 when
     * mFpmsService is null.
     */
    private int checkBackupValue(String backupValue) {
        int ret = 0;
        if (mFpmsService != null) ret = mFpmsService.verifyPassword(mToken, backupValue/*PW*/, null, false);

        FingerprintLog.d(TAG, "ret : " + ret);

        return ret;
    }

    /**
     * Acts on the service code: -1 counts a failure and may start a lockout, 0 posts the success
     * message, -4 shows the database alert and closes the dialog; other codes change nothing.
     */
    private void verifyPassword() {

        String password = "";

        if(mAltPassword != null)
        {
            password = mAltPassword.getText().toString();
        }

        switch(checkBackupValue(password))
        {
            case -1:
                FingerprintLog.i(TAG, "verifyPassword : RESULT_FAILED");
                if(mAltPassword != null)
                {
                    mAltPassword.setText("");
                }
                Config.reportFailedFingerprintAttempts();

                // Config's counter reading 0 right after a failure is treated as the limit being
                // reached, so the lock time is set and the countdown starts.
                if(Config.getFailedFingerprintAttempts() == 0) {

                    // Cancels a pending guide reset so it cannot overwrite the countdown text.
                    if (mPasswordTextRunnable != null) mHandler.removeCallbacks(mPasswordTextRunnable);

                    Config.setRemaingTimeToUnlock();
                    handleAttemptLockout();

                    // The stored result becomes status 11 and is sent when the dialog closes.
                    mEvent.eventId = 13;
                    mEvent.eventResult = -1;
                    mEvent.eventStatus = 11;
                }
                else
                {
                    if (mAltPasswordGuide != null)
                        mAltPasswordGuide.setText(mContext.getResources().getString(R.string.spass_backup_wrong_password));

                    if(mPasswordTextRunnable != null)
                        mHandler.removeCallbacks(mPasswordTextRunnable);
                    // The wrong-password message returns to the normal guide after CLOSE_ERR_MSG
                    // (5 s); a newer failure replaces the pending reset.
                    mPasswordTextRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (mAltPasswordGuide != null) mAltPasswordGuide.setText(mContext.getResources().getString(R.string.spass_backup_password_guide));
                        }
                    };
                    mHandler.postDelayed(mPasswordTextRunnable, CLOSE_ERR_MSG);
                }
                break;
            case 0:
                FingerprintLog.i(TAG, "verifyPassword : RESULT_SUCCESS");
                mEvent.eventId = 13;
                mEvent.eventResult = 0;
                mEvent.eventStatus = 100;
                // Removing first leaves a single pending success message if the user submits twice
                // quickly.
                mHandler.removeMessages(H.MSG_VERIFY_SEND);
                mHandler.sendEmptyMessage(H.MSG_VERIFY_SEND);
                break;
            case -4:
                FingerprintLog.i(TAG, "verifyPassword : RESULT_DATABASE_FAILURE");
                // The alert opens in its own window, then this dialog closes and reports whatever
                // result is pending.
                showDatabaseFailureDialog();
                dismiss();
                break;
            default:
                break;
        }
    }

    private void showDatabaseFailureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.fingerprint_DB_title)
                .setMessage(R.string.fingerprint_DB_corrupted)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // The pending flag is already false after the earlier dismiss, so
                                // no second event is delivered.
                                dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        // The system-alert window type lets the alert appear without an activity window behind it.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
    }
}
