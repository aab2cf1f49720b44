/*
 * Checks the rule classes directly under Robolectric, without a running service. Config's failure
 * counter keeps its lockout deadline in shared preferences. ValueUtils builds string forms of user
 * ids, and the vendor tables map between sensor and generic values.
 * FingerprintLibraryCommandFactory registers command prototypes and parses call arguments into
 * clones. FingerprintDBAdapter reports insert and remove results and keeps rows across a reopen.
 * Config keeps its counters in static state and in preferences, so the lockout test resets them at
 * its start and end. The database test idles the adapter's own looper so writes land before
 * another adapter reads them.
 */
package com.samsung.android.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.samsung.android.fingerprint.service.util.Config;
import com.samsung.android.fingerprint.service.util.ValueUtils;
import com.samsung.android.fingerprint.service.vendor.FingerprintValues.Generic2Validity;
import com.samsung.android.fingerprint.service.vendor.FingerprintValues.Validity2Generic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/** The rules under the jobs: lockout counting, user ids, value maps, command parsing, the database. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void configLocksOutOnEveryFifthFailureForThirtySeconds() {
        // Reset right after loading, so counts left in preferences from earlier runs do not skew
        // the numbers below.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
        Config.initFailedFingerprintAttemptsFromPrefrence(prefs);
        Config.resetFailedFingerprintAttempts();
        // Four failures only count up and set no deadline.
        for (int i = 0; i < 4; i++) {
            Config.reportFailedFingerprintAttempts();
        }
        assertEquals(4, Config.getFailedFingerprintAttempts());
        assertEquals(0, Config.getRemaingTimeToUnlock());
        // The fifth failure starts a 30000 ms lockout, resets the run count to 0, raises the
        // overall count to 1 and writes that count to preferences.
        Config.reportFailedFingerprintAttempts();
        assertEquals(0, Config.getFailedFingerprintAttempts());
        assertEquals(1, Config.getOverallFailedFingerprintAttempts());
        assertEquals(30000, Config.getRemaingTimeToUnlock());
        assertEquals(1, prefs.getInt(Config.PREF_ATTEMPT_OVERALL_COUNT, 0));

        // Idling the main looper advances the clock: after 29000 ms, 1000 ms remain, and one more
        // second brings the remaining time to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29000));
        assertEquals(1000, Config.getRemaingTimeToUnlock());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, Config.getRemaingTimeToUnlock());

        // A deadline stored further ahead than one lockout comes from an earlier boot: it restarts.
        prefs.edit().putLong(Config.PREF_ATTEMPT_DEADLINE, SystemClock.elapsedRealtime() + 90000).commit();
        // A deadline 90000 ms ahead is clamped back to one full 30000 ms lockout, and the overall
        // count of 1 is kept.
        Config.initFailedFingerprintAttemptsFromPrefrence(prefs);
        assertEquals(30000, Config.getRemaingTimeToUnlock());
        assertEquals(1, Config.getOverallFailedFingerprintAttempts());
        // A reset clears both the overall count and any running lockout.
        Config.resetFailedFingerprintAttempts();
        assertEquals(0, Config.getOverallFailedFingerprintAttempts());
        assertEquals(0, Config.getRemaingTimeToUnlock());
    }

    @Test
    public void userIdStringForms() {
        // Ids take the form "User_" plus the number, with "_" and the name appended only when the
        // name is non-empty. A negative id gives null.
        assertEquals("User_0", ValueUtils.getStringUserId(0));
        assertEquals("User_10_my_app", ValueUtils.getStringUserId(10, "my_app"));
        assertEquals("User_10", ValueUtils.getStringUserId(10, ""));
        assertNull(ValueUtils.getStringUserId(-1, "app"));
        // Parsing reads the number after "User_". A non-numeric part, another prefix or null all
        // give -1.
        assertEquals(10, ValueUtils.getIntUserId("User_10_my_app"));
        assertEquals(-1, ValueUtils.getIntUserId("User_x"));
        assertEquals(-1, ValueUtils.getIntUserId("Owner_1"));
        assertEquals(-1, ValueUtils.getIntUserId(null));
        assertEquals("my_app", ValueUtils.getOwnName("User_10_my_app"));
        assertNull(ValueUtils.getOwnName("User_10"));
        // Keeps the part after the package path and the outer class: "a.b.Outer$Inner@1f" becomes
        // "Inner@1f".
        assertEquals("Inner@1f", ValueUtils.simplifyObjectInfo("a.b.Outer$Inner@1f"));
        // Each byte becomes two lower-case hex digits: 0, -1 and 127 give "00", "ff" and "7f".
        assertEquals("00ff7f", ValueUtils.byteArrayToHex(new byte[] { 0, -1, 127 }));
    }

    @Test
    public void sensorValuesMapToGenericOnes() {
        // Known sensor statuses map one by one; an unknown one such as 12345 falls back to 16, and
        // 362 is also the one whose result is -1.
        assertEquals(0, Validity2Generic.getStatus(0));
        assertEquals(7, Validity2Generic.getStatus(360));
        assertEquals(8, Validity2Generic.getStatus(361));
        assertEquals(11, Validity2Generic.getStatus(362));
        assertEquals(51, Validity2Generic.getStatus(510));
        assertEquals(16, Validity2Generic.getStatus(12345));
        assertEquals(0, Validity2Generic.getResult(0));
        assertEquals(-1, Validity2Generic.getResult(362));
        // Earlier rows win when several quality bits are set.
        assertEquals(3, Validity2Generic.getImageQuality(8 | 8192));
        // A single bit, 65536, maps to 8192; no bits map to 0.
        assertEquals(8192, Validity2Generic.getImageQuality(65536));
        assertEquals(0, Validity2Generic.getImageQuality(0));
        // Names of several set bits are joined with "|".
        assertEquals("TOO_FAST|TOO_SHORT", Validity2Generic.getImageQualityName(2 | 4));
        assertEquals("VCS_SENSOR_STATUS_WORKING", Validity2Generic.getSensorStatusName(1004));
        assertEquals(1 << 3 | 1 << 13, Validity2Generic.getFingerMask(1 << 3 | 1 << 13));
        assertEquals(3, Validity2Generic.getFingerIndexFromAppData("Finger_3"));
        // App data of the form "Finger_" plus a number gives that number; anything else gives 0.
        assertEquals(0, Validity2Generic.getFingerIndexFromAppData("Finger_x"));
        assertEquals(0, Validity2Generic.getFingerIndex(0));
        assertEquals(1, Generic2Validity.getEnrollMode(0));
        assertEquals(2, Generic2Validity.getEnrollMode(1));
        // Enroll modes and notify types outside the table fall back to 1 and 0.
        assertEquals(1, Generic2Validity.getEnrollMode(9));
        assertEquals(5, Generic2Validity.getNotifyType(3));
        assertEquals(0, Generic2Validity.getNotifyType(9));
        assertEquals(1, Generic2Validity.getSecurityLevel(7));
        assertEquals("", Generic2Validity.getAppData(3));
    }

    /**
     * Minimal command whose doCommand returns appName and fingerIndex joined by "/", so the test
     * sees which fields parsing filled.
     */
    static class Probe extends FingerprintLibraryCommand {
        Probe(String name, String parseInfo) {
            super(name, parseInfo);
        }

        @Override
        protected Object doCommand() {
            return appName + "/" + fingerIndex;
        }
    }

    @Test
    public void commandsParseTheirArgumentsIntoClones() {
        FingerprintLibraryCommandFactory factory = new FingerprintLibraryCommandFactory();
        // The parse info maps argument positions to field names, separated by ':'. "bad" has no
        // position and "noSuchField" names no field, yet registration still succeeds.
        Probe proto = new Probe("probe", "0=appName:1=fingerIndex:bad:2=noSuchField");
        assertTrue(factory.register(proto));
        // A second prototype under the same name is refused, as is null; an unregistered name
        // creates nothing.
        assertFalse(factory.register(new Probe("probe", null)));
        assertFalse(factory.register(null));
        assertNull(factory.create("unknown"));

        // The third argument maps to no field and is dropped; the clone gets "app" and 3 while the
        // prototype keeps its null appName.
        FingerprintLibraryCommand cmd = factory.create("probe", "app", 3, "x");
        assertNotSame(proto, cmd);
        assertEquals("app/3", cmd.execute());
        assertNull(proto.appName);
        // A value of the wrong type leaves the field as cloned.
        assertEquals("app/0", factory.create("probe", "app", "three", "x").execute());

        // Joins the list with ',' and turns a null list into an empty string.
        assertEquals("a,b", cmd.convertToPermissionList(Arrays.asList("a", "b")));
        assertEquals("", cmd.convertToPermissionList(null));
        // Returns the matching list entry, or null when the list lacks it or is null.
        assertEquals("b", cmd.findMatchedPermission(Arrays.asList("a", "b"), "b"));
        assertNull(cmd.findMatchedPermission(Arrays.asList("a"), "b"));
        assertNull(cmd.findMatchedPermission(null, null));

        // A background client's record hands an event on once.
        Bundle spec = new Bundle();
        spec.putString("appName", "background");
        spec.putBoolean("background", true);
        ServiceTestBase.Client client = new ServiceTestBase.Client();
        cmd.setClientRecord(new FingerprintClientRecord(null, RuntimeEnvironment.getApplication(),
                (IFingerprintClient) client, spec, 0));
        // Event type 10000 reaches the client exactly once.
        cmd.deliverEventToBackgroundClient(new FingerprintEvent(10000));
        assertEquals(1, client.events.size());
    }

    @Test
    public void databaseRejectsEmptyAndDuplicatePermissionsAndKeepsRows() {
        Context context = RuntimeEnvironment.getApplication();
        FingerprintDBAdapter db = new FingerprintDBAdapter(context);
        db.start();
        // A null permission is refused before any row is written.
        assertEquals(FingerprintDBAdapter.INSERT_FAIL_PERMISSION_IS_NULL, db.insert(0, "app", 1, null));
        assertEquals(FingerprintDBAdapter.INSERT_SUCCESS, db.insert(0, "app", 1, "perm"));
        // The same user, app, finger and permission a second time is a duplicate; the same
        // permission under another app and finger is not.
        assertEquals(FingerprintDBAdapter.INSERT_FAIL_DUPLECATED_DATA, db.insert(0, "app", 1, "perm"));
        assertEquals(FingerprintDBAdapter.INSERT_SUCCESS, db.insert(0, "other", 2, "perm"));
        assertEquals(FingerprintDBAdapter.INSERT_SUCCESS, db.insert(0, "my_app", 3, "own"));
        // Fingers 1, 2 and 3 combine into the mask 2 + 4 + 8 = 14.
        assertEquals(1 << 1 | 1 << 2 | 1 << 3, db.getEnrolledFingers(0));
        // Finger 4 has no row, so nothing is removed.
        assertEquals(FingerprintDBAdapter.REMOVE_FAIL_NO_SUCH_DATA, db.removeEnrolledPermission(0, "app", "perm", 4));
        // "User_0_my_app" selects the row stored for user 0 and app "my_app"; once it is gone, a
        // second removal finds the id empty.
        assertEquals(FingerprintDBAdapter.REMOVE_SUCCESS, db.removeAllEnrolledFingers("User_0_my_app"));
        assertEquals(FingerprintDBAdapter.REMOVE_FAIL_USERID_DATA_EMPTY, db.removeAllEnrolledFingers("User_0_my_app"));
        assertEquals(FingerprintDBAdapter.REMOVE_FAIL_USERID_DATA_EMPTY, db.removeEnrolledFinger("User_5", 1));
        // Runs the adapter's database thread so its writes reach the table before another adapter
        // reads it.
        shadowOf(db.mFingerprintDBThread.getLooper()).idle();

        FingerprintDBAdapter reopened = new FingerprintDBAdapter(context);
        reopened.start();
        // Rows come back as finger and permission joined by ':'; the optional finger argument
        // narrows them to one finger.
        assertEquals(Arrays.asList("1:perm", "2:perm"), reopened.getEnrolledPermissions(0, null));
        assertEquals(Arrays.asList("perm"), reopened.getEnrolledPermissions(0, null, 2));
        assertFalse(reopened.isEnrolledUserId("User_0_my_app"));

        // A duplicate row in the table is skipped when the rows are loaded.
        SQLiteDatabase table = new FingerprintDBHelper(context).getWritableDatabase();
        // Writes a copy of the "other", finger 2 row through the helper, beside the adapter.
        table.execSQL("INSERT INTO fingerprint_table VALUES(NULL, ?, ?, ?, ?)", new Object[] { 0, "other", 2, "perm" });
        table.close();
        FingerprintDBAdapter withDuplicate = new FingerprintDBAdapter(context);
        withDuplicate.start();
        assertEquals(Arrays.asList("1:perm", "2:perm"), withDuplicate.getEnrolledPermissions(0, null));
    }
}
