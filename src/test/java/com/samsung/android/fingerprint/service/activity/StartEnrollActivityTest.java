/*
 * Checks that StartEnrollActivity forwards an enroll request to Settings and reports the outcome.
 * Launched with ownName, index and previousStage, it starts a Settings activity for a result. When
 * that result arrives, it sends an ENROLL_FINISHED broadcast carrying the result and its launch
 * extras, then finishes. The second test recreates the activity while the request is still out, to
 * show the pending state survives.
 */
package com.samsung.android.fingerprint.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartEnrollActivityTest {
    private static final String ENROLL_FINISHED = "com.samsung.android.fingerprint.action.ENROLL_FINISHED";

    private Intent finishedBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast; if nothing was broadcast, the get throws.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(ENROLL_FINISHED, last.getAction());
        return last;
    }

    @Test
    public void opensSettingsEnrollAndBroadcastsTheResult() {
        Intent start = new Intent().putExtra("ownName", "com.vzw.app").putExtra("index", 3)
                .putExtra("previousStage", "lock");
        StartEnrollActivity activity = Robolectric.buildActivity(StartEnrollActivity.class, start).setup().get();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.settings.fingerprint.FingerprintDisclaimer",
                settings.intent.getComponent().getClassName());
        assertEquals("com.vzw.app", settings.intent.getStringExtra("ownName"));
        // The launch extra "index" is passed to Settings as "fingerIndex".
        assertEquals(3, settings.intent.getIntExtra("fingerIndex", 0));

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("enrollResult", 0));
        Intent finished = finishedBroadcast();
        // The default of 1 makes a missing enrollResult extra fail the check instead of matching
        // 0.
        assertEquals(0, finished.getIntExtra("enrollResult", 1));
        assertEquals("com.vzw.app", finished.getStringExtra("ownName"));
        assertEquals(3, finished.getIntExtra("index", 0));
        assertEquals("lock", finished.getStringExtra("previousStage"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutOwnerOpensManagerAndKeepsItsStateAcrossRecreation() {
        Intent start = new Intent().putExtra("index", 2).putExtra("previousStage", "settings");
        ActivityController<StartEnrollActivity> controller = Robolectric.buildActivity(StartEnrollActivity.class, start).setup();
        ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Without ownName the request goes to a different Settings class than in the test above.
        assertEquals("com.android.settings.Settings$FingerPrintManagerUIActivity",
                settings.intent.getComponent().getClassName());

        StartEnrollActivity recreated = controller.recreate().get();
        // Once recreated, the activity starts nothing new, so it must have kept the fact that its
        // request is still out.
        assertEquals(null, shadowOf(recreated).getNextStartedActivityForResult());
        shadowOf(recreated).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent finished = finishedBroadcast();
        // A cancelled result with no data sends the broadcast without an enrollResult extra. Index
        // and stage still come from before the recreation.
        assertFalse(finished.hasExtra("enrollResult"));
        assertEquals(2, finished.getIntExtra("index", 0));
        assertEquals("settings", finished.getStringExtra("previousStage"));
    }
}
