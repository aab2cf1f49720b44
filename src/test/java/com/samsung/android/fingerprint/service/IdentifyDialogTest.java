/*
 * Drives the identify dialogs end to end through the service. Each test enrolls an owner finger
 * and asks the service to identify with a dialog on behalf of one caller client. It then runs the
 * main looper and acts on the latest dialog Robolectric recorded. Success, failed swipes, lockout,
 * closing by button, back key, outside touch or another app's identify, and the backup password
 * dialog are all checked the same way: through the dialog's views and the result and status of the
 * caller's latest type 13 event.
 */
package com.samsung.android.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.fingerprint.service.ui.IdentifyBackupDialog;
import com.samsung.android.fingerprint.service.ui.IdentifyFingerprintDialog;
import com.samsung.android.host.SystemKeyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

/** The identify dialogs, opened through the service as client apps open them. */
public class IdentifyDialogTest extends ServiceTestBase {
    /**
     * Shared by every dialog a test opens, so a later dialog's type 13 event supersedes an earlier
     * one in last(13).
     */
    private final Client caller = new Client();
    private final ComponentName component = new ComponentName("com.caller", "com.caller.Main");

    /**
     * Enrolls a fresh owner client at finger 1 with print 7 before each open, so swipe(7) matches
     * and swipe(8) does not. The service must accept the request with 0, and idle() runs the
     * posted work that shows the dialog before the latest dialog is fetched.
     */
    private Dialog openDialog(Bundle attribute) {
        Client owner = new Client();
        enroll(register(owner, "owner"), null, 1, 7);
        assertEquals(0, service.identifyWithDialog("com.caller", component, caller, attribute));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Starts from the base spec for the caller and adds the test app's package name; tests then
     * add keys for password, icon, title or outside touch.
     */
    private Bundle attribute() {
        Bundle attribute = spec("com.caller");
        attribute.putString("packageName", app.getPackageName());
        return attribute;
    }

    @Test
    public void fingerprintDialogOpensInEachRotationAndClosesOnGoodSwipe() {
        // Four rotations times two password settings open eight dialogs in all.
        int[] rotations = { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
        for (int rotation : rotations) {
            for (boolean password : new boolean[] { true, false }) {
                // Set before opening, so the dialog is laid out for this rotation.
                shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
                Bundle attribute = attribute();
                attribute.putBoolean("password", password);
                Dialog dialog = openDialog(attribute);
                assertTrue(dialog instanceof IdentifyFingerprintDialog);
                assertTrue(dialog.isShowing());
                // The unlock button exists only when "password" is true.
                assertEquals(password, dialog.findViewById(R.id.identify_unlock_btn) != null);
                assertEquals(app.getString(R.string.swipe_your_finger),
                        ((TextView) dialog.findViewById(R.id.identify_dialog_info_text)).getText().toString());
                swipe(7);
                assertFalse(dialog.isShowing());
                assertEquals(0, caller.last(13).eventResult);
                // Gives the next combination a fresh service, so each of the eight starts from the
                // same state.
                restart();
            }
        }
    }

    @Test
    public void logoShowsTheCallersIconOrHidesWhenItHasNone() {
        Bundle attribute = attribute();
        attribute.putString("iconname", "ic_webpass_alternative");
        attribute.putString("titletext", "Pay");
        Dialog dialog = openDialog(attribute);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.identify_logo).getVisibility());
        assertEquals("Pay", ((TextView) dialog.findViewById(R.id.identify_title)).getText().toString());
        dialog.dismiss();

        // The same bundle is reused with only the icon changed; an icon name that does not resolve
        // hides the logo with GONE, not INVISIBLE.
        attribute.putString("iconname", "no_such_icon");
        dialog = openDialog(attribute);
        assertEquals(View.GONE, dialog.findViewById(R.id.identify_logo).getVisibility());
    }

    @Test
    public void failedSwipeShowsFeedbackAndRetries() {
        Dialog dialog = openDialog(attribute());
        swipe(8);
        // A non-matching swipe changes the prompt to the failure text but keeps the dialog open
        // and sends the caller no type 13 event yet.
        assertEquals(app.getString(R.string.recognize_fail),
                ((TextView) dialog.findViewById(R.id.identify_dialog_info_text)).getText().toString());
        assertTrue(dialog.isShowing());
        assertNull(caller.last(13));
        // Lets 400 ms of clock pass after the failure feedback before the matching retry.
        idleFor(400);
        swipe(7);
        assertFalse(dialog.isShowing());
        assertEquals(0, caller.last(13).eventResult);
    }

    @Test
    public void closeButtonBackAndTouchOutsideReportToCaller() {
        Dialog dialog = openDialog(attribute());
        // The caller's component holds the home key while the dialog shows.
        assertTrue(SystemKeyManager.getInstance().isSystemKeyEventRequested(KeyEvent.KEYCODE_HOME, component));
        // The close button ends the dialog with status 8 and releases the home key that the
        // component held.
        dialog.findViewById(R.id.identify_close_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(8, caller.last(13).eventStatus);
        assertFalse(SystemKeyManager.getInstance().isSystemKeyEventRequested(KeyEvent.KEYCODE_HOME, component));

        dialog = openDialog(attribute());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(8, caller.last(13).eventStatus);

        // The outside-touch case runs at 180 degrees, so the box bounds used below come from that
        // layout.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        Bundle attribute = attribute();
        attribute.putBoolean("touchoutside", true);
        dialog = openDialog(attribute);
        View box = dialog.findViewById(R.id.identify_animation_box);
        // x is the horizontal centre of the animation box. For example, a box from 100 to 300
        // gives x = 200 and an inside touch at the vertical centre.
        int x = (box.getLeft() + box.getRight()) / 2;
        dialog.dispatchTouchEvent(touch(x, (box.getTop() + box.getBottom()) / 2));
        assertTrue(dialog.isShowing());
        // Ten pixels below the box's bottom edge counts as outside, which closes the dialog with
        // status 13.
        dialog.dispatchTouchEvent(touch(x, box.getBottom() + 10));
        assertFalse(dialog.isShowing());
        assertEquals(13, caller.last(13).eventStatus);
    }

    /**
     * A single ACTION_DOWN whose down time and event time are both now, with no meta state.
     */
    private static MotionEvent touch(int x, int y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void lockoutShowsCountdownThenIdentifiesAgain() {
        Dialog dialog = openDialog(attribute());
        // Five non-matching swipes, each followed by 400 ms. The fifth closes the dialog with
        // result -1.
        for (int i = 0; i < 5; i++) {
            swipe(8);
            idleFor(400);
        }
        assertFalse(dialog.isShowing());
        assertEquals(-1, caller.last(13).eventResult);

        // The reopened dialog shows the lockout text as a prefix of its countdown and queues no
        // identify command until the 30000 ms lockout has run out.
        dialog = openDialog(attribute());
        TextView info = (TextView) dialog.findViewById(R.id.identify_dialog_info_text);
        assertTrue(info.getText().toString().startsWith(app.getString(R.string.lockpattern_too_many_incorrent_attempts)));
        assertFalse(service.hasPendingCommand());
        idleFor(30000);
        assertEquals(app.getString(R.string.swipe_your_finger), info.getText().toString());
        assertTrue(service.hasPendingCommand());
        // Another app's identify cancels the dialog's, which closes it as a user cancel.
        assertEquals(0, service.identify(register(new Client(), "other"), null));
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(8, caller.last(13).eventStatus);
    }

    /**
     * With no "password" key in the spec the unlock button is present, which the click here relies
     * on.
     */
    private Dialog openBackupDialog() {
        service.setPassword("backup", null);
        Dialog dialog = openDialog(attribute());
        dialog.findViewById(R.id.identify_unlock_btn).performClick();
        idle();
        // The fingerprint dialog loses focus, as it does when the backup dialog opens over it;
        // only then is the latest dialog the backup one.
        dialog.onWindowFocusChanged(false);
        Dialog backup = ShadowDialog.getLatestDialog();
        assertTrue(backup instanceof IdentifyBackupDialog);
        return backup;
    }

    @Test
    public void backupPasswordDialogAcceptsTheBackupPassword() {
        Dialog backup = openBackupDialog();
        // Opening the backup dialog alone reports nothing to the caller.
        assertNull(caller.last(13));
        ((EditText) backup.findViewById(R.id.identify_alternative_password)).setText("backup");
        backup.findViewById(R.id.done_button).performClick();
        idle();
        assertFalse(backup.isShowing());
        assertEquals(0, caller.last(13).eventResult);
        // The backup password counts as a success: result 0 with status 100.
        assertEquals(100, caller.last(13).eventStatus);
    }

    @Test
    public void backupPasswordDialogLocksOutAfterFiveWrongPasswords() {
        Dialog backup = openBackupDialog();
        EditText password = (EditText) backup.findViewById(R.id.identify_alternative_password);
        // Five wrong entries in a row hide the password field and disable the done button.
        for (int i = 0; i < 5; i++) {
            password.setText("wrong");
            backup.findViewById(R.id.done_button).performClick();
        }
        assertEquals(View.INVISIBLE, password.getVisibility());
        assertFalse(backup.findViewById(R.id.done_button).isEnabled());
        backup.findViewById(R.id.cancel_button).performClick();
        assertFalse(backup.isShowing());
        // Cancelling after the lockout reports status 11.
        assertEquals(11, caller.last(13).eventStatus);
        // The focus loss that follows dismisses it again, without a second result.
        backup.onWindowFocusChanged(false);
        assertEquals(1, caller.count(13));
    }

    @Test
    public void showIdentifyDialogAndItsClosing() {
        Client client = new Client();
        // The client registers under the dialog's own name, which showIdentifyDialog requires; the
        // last call shows another name refused with -3.
        IBinder token = register(client, "com.samsung.android.fingerprint.FingerprintIdentifyDialog");
        enroll(token, null, 1, 7);
        // The final false argument leaves out the unlock button, while true adds it.
        assertEquals(0, service.showIdentifyDialog(token, component, null, false));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(dialog.findViewById(R.id.identify_unlock_btn));
        // Application state 1 closes the dialog as a cancel, with status 8.
        service.notifyApplicationState(1, null);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(8, client.last(13).eventStatus);

        assertEquals(0, service.showIdentifyDialog(token, component, null, true));
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.identify_unlock_btn));
        // The system close-dialogs broadcast closes it as well.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertFalse(dialog.isShowing());

        Client other = new Client();
        assertEquals(-3, service.showIdentifyDialog(register(other, "other"), component, null, true));
    }
}
