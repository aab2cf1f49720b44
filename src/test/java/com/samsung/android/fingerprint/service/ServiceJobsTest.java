/*
 * Exercises each binder job of the fingerprint service as a client app calls it. A test registers
 * a Client, calls a service method and runs the main looper with idle or idleFor. It then swipes
 * prints at the simulated sensor and checks return codes, the client's events by type, the
 * service's readbacks and the broadcasts the app sent. Enrolment with swipe(7) against finger
 * prints registered with 7 matches, while swipe(8) fails. Broadcasts are found by scanning every
 * intent the app recorded, so the latest one with an action wins.
 */
package com.samsung.android.fingerprint.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.host.LockSettings;
import com.validity.fingerprint.Fingerprint;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

/** One test for each job the service offers, through its binder as client apps call it. */
public class ServiceJobsTest extends ServiceTestBase {

    /**
     * Walks the whole recorded list and keeps the last intent with the action, or null when none
     * was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void startSyncsDatabaseAndStopsWhenDaemonDies() {
        // Starting the service announces itself and leaves the sensor ready.
        assertNotNull(lastBroadcast("com.samsung.android.fingerprint.action.SERVICE_STARTED"));
        assertTrue(service.isSensorReady());
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, null, 2, 7);
        // An enrolment with no permission adds no permission row.
        assertNull(service.getEnrolledPermissions(null));

        // The sensor holds finger 2 while the database does not: the next start adds it.
        restart();
        // The finger the sensor holds is added with the UNLOCK permission.
        assertEquals(Arrays.asList("2:" + UNLOCK), service.getEnrolledPermissions(null));

        // Once the sensor daemon is gone, the service stops itself within a second of clock.
        Fingerprint.killDaemon();
        idleFor(1000);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        service = null;
    }

    @Test
    public void clientsRegisterUpdateUnregisterAndDie() {
        Client client = new Client();
        IBinder token = register(client, "first");
        // Registering the same client object again returns the same token and replaces its app
        // name.
        assertEquals(token, register(client, "second"));
        assertTrue(dump().contains("appName=second"));

        assertEquals(0, service.identify(token, null));
        idle();
        assertTrue(service.hasPendingCommand());
        // Unregistering drops the client's pending identify, and its token is refused afterwards
        // with -3.
        assertTrue(service.unregisterClient(token));
        idle();
        assertFalse(service.hasPendingCommand());
        assertEquals(-3, service.identify(token, null));

        DyingClient dying = new DyingClient();
        IBinder dyingToken = register(dying, "dying");
        // Calling the captured recipient removes the client's record as if its process had died:
        // the token is refused and the dump no longer lists it.
        dying.recipient.binderDied();
        assertEquals(-3, service.identify(dyingToken, null));
        assertFalse(dump().contains("appName=dying"));
    }

    /**
     * Keeps the death recipient the service links, so the test can call binderDied itself.
     */
    static class DyingClient extends Client {
        DeathRecipient recipient;

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }
    }

    @Test
    public void enrollReportsProgressStoresPermissionAndAnnouncesFinger() {
        Client client = new Client();
        IBinder token = register(client, "app");
        assertTrue(service.notifyEnrollBegin());
        // A password verified between notifyEnrollBegin and the enrolment is what makes the
        // added-finger broadcast carry "password" as its verification type.
        assertTrue(service.setPassword("backup", null));
        assertTrue(service.verifyPassword(token, "backup", null));
        enroll(token, "perm", 3, 7);

        assertNotNull(client.last(1));
        assertNotNull(client.last(2));
        FingerprintEvent status = client.last(3);
        // After five good swipes, progress equals totalSwipes at 5.
        assertEquals(5, status.eventData.getInt("progress"));
        assertEquals(5, status.eventData.getInt("totalSwipes"));
        FingerprintEvent finished = client.last(4);
        assertEquals(0, finished.eventResult);
        assertEquals(3, finished.eventData.getInt("fingerIndex"));
        assertTrue(service.isEnrolledPermission("app", "perm"));
        idle();
        Intent added = lastBroadcast("com.samsung.android.intent.action.FINGERPRINT_ADDED");
        assertEquals(3, added.getIntExtra("fingerIndex", 0));
        assertEquals("password", added.getStringExtra("verificationType"));
        assertTrue(service.notifyEnrollEnd());

        // A new enrolment is left pending; cancel returns 0 and clears it without needing an idle.
        assertEquals(0, service.enroll(token, "perm", 4));
        idle();
        assertEquals(0, service.cancel(token));
        assertFalse(service.hasPendingCommand());
    }

    @Test
    public void enrollWithBadSwipeReportsQualityFeedback() {
        Client client = new Client();
        IBinder token = register(client, "app");
        assertEquals(0, service.enroll(token, "perm", 1));
        idle();
        // A too-fast image counts as a bad swipe: badSwipes becomes 1, progress stays 0, and the
        // event carries the matching feedback text.
        Fingerprint.swipe(7, Fingerprint.VCS_IMAGE_QUALITY_TOO_FAST);
        idle();
        FingerprintEvent status = client.last(3);
        assertEquals(1, status.eventData.getInt("badSwipes"));
        assertEquals(0, status.eventData.getInt("progress"));
        assertEquals(app.getString(R.string.spass_image_quality_too_fast),
                status.eventData.getString("imageQualityFeedback"));
    }

    @Test
    public void identifyMatchesNoMatchFeedbackAndCancel() {
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, "perm", 1, 7);

        assertEquals(0, service.identify(token, "perm"));
        idle();
        // A successful identify reports event types 11, 12 and 13 in turn. The type 13 event
        // carries finger 1, user 0 and the requested permission.
        assertNotNull(client.last(11));
        swipe(7);
        assertNotNull(client.last(12));
        FingerprintEvent finished = client.last(13);
        assertEquals(0, finished.eventResult);
        assertEquals(1, finished.eventData.getInt("fingerIndex"));
        assertEquals(0, finished.eventData.getInt("userId"));
        assertEquals("perm", finished.eventData.getString("permission"));

        assertEquals(0, service.identify(token, "perm"));
        idle();
        // A too-short image sends a type 14 event with status 20 and keeps the identify running.
        Fingerprint.swipe(7, Fingerprint.VCS_IMAGE_QUALITY_TOO_SHORT);
        idle();
        FingerprintEvent status = client.last(14);
        assertEquals(20, status.eventStatus);
        assertEquals(app.getString(R.string.spass_image_quality_too_short),
                status.eventData.getString("imageQualityFeedback"));
        // The generic quality 4 is the bit the value tables in RulesTest name TOO_SHORT.
        assertEquals(4, service.getLastImageQuality(null));
        assertEquals(app.getString(R.string.spass_image_quality_too_short), service.getLastImageQualityMessage(null));
        // A wrong print then ends this identify with result -1 and status 11.
        swipe(8);
        assertEquals(-1, client.last(13).eventResult);
        assertEquals(11, client.last(13).eventStatus);

        assertEquals(0, service.identify(token, "perm"));
        idle();
        // Cancelling reports status 8 and leaves no pending command.
        assertEquals(0, service.cancel(token));
        idle();
        assertEquals(8, client.last(13).eventStatus);
        assertFalse(service.hasPendingCommand());
    }

    @Test
    public void identifyForMultiUserReportsThatUsersPermission() {
        Client client = new Client();
        IBinder token = register(client, "app");
        assertEquals(0, service.enrollForMultiUser(token, 10, "perm", 1));
        idle();
        // Enrolment for user 10 needs its swipes after the idle that starts it; identifying for
        // user 10 then reports that user and permission.
        swipeToEnroll(7);
        assertEquals(0, service.identifyForMultiUser(token, 10, "perm"));
        idle();
        swipe(7);
        FingerprintEvent finished = client.last(13);
        assertEquals(0, finished.eventResult);
        assertEquals(10, finished.eventData.getInt("userId"));
        assertEquals("perm", finished.eventData.getString("permission"));
    }

    @Test
    public void identifyLocksOutAfterFiveFailuresAndTimesOut() {
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, "perm", 1, 7);

        assertEquals(0, service.identify(token, null));
        // Left for 20000 ms without a swipe, the identify ends with status 4.
        idleFor(20000);
        assertEquals(4, client.last(13).eventStatus);

        // Five failed identifies in a row make the sixth request return 51 at once.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, service.identify(token, null));
            idle();
            swipe(8);
        }
        assertEquals(51, service.identify(token, null));
    }

    @Test
    public void identifyIsRefusedWhileFingerprintLockScreenIsLocked() {
        Client client = new Client();
        IBinder token = register(client, "app");
        // With fingerprint lock screen set for user 0 and the keyguard locked, identify is refused
        // with -1.
        new LockSettings(app).setFingerPrintLockscreen(true, 0);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        assertEquals(-1, service.identify(token, null));
    }

    @Test
    public void readsEnrollmentAndSensorState() {
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, "perm", 2, 7);
        enroll(token, null, 12, 8);

        // Fingers 2 and 12 give the mask 4 + 4096 = 4100. Only finger 2 has a permission, so only
        // "2:perm" is listed.
        assertEquals(1 << 2 | 1 << 12, service.getEnrolledFingers(null));
        assertEquals(Arrays.asList("2:perm"), service.getEnrolledPermissions("app"));
        assertTrue(service.isEnrolledPermission("app", "perm"));
        assertFalse(service.isEnrolledPermission("app", "other"));
        // The id array is indexed by finger, and the per-finger lookup returns the same id.
        String[] ids = service.getFingerprintIds(null, null);
        assertNotNull(ids[2]);
        assertNotNull(ids[12]);
        assertEquals(ids[2], service.getFingerprintIdByFinger(2, null, null));
        assertEquals(5, service.getEnrollRepeatCount());
        // 0x01020000 is the version the dump prints as 1.2.0.
        assertEquals(0x01020000, service.getVersion());
        assertEquals("1.5.210.3", service.getSensorServiceVersion());
        assertTrue(service.isSensorReady());
        assertTrue(service.isSupportFingerprintIds());

        assertFalse(service.hasPendingCommand());
        assertEquals(0, service.identify(token, null));
        idle();
        assertTrue(service.hasPendingCommand());
    }

    @Test
    public void removesFingersOnlyAfterVerification() {
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, "perm", 1, 7);
        enroll(token, "perm", 2, 8);
        // Without a verification in an enroll session no finger is announced or removed.
        assertNull(lastBroadcast("com.samsung.android.intent.action.FINGERPRINT_ADDED"));
        // Removal is refused until a verification happens in an enroll session.
        assertFalse(service.removeEnrolledFinger(1));

        verifyInEnrollSession();
        assertTrue(service.removeEnrolledFinger(1));
        idle();
        assertEquals(1, lastBroadcast("com.samsung.android.intent.action.FINGERPRINT_REMOVED").getIntExtra("fingerIndex", 0));
        // Only finger 2 remains, giving the mask 4.
        assertEquals(1 << 2, service.getEnrolledFingers(null));

        assertTrue(service.removeAllEnrolledFingers());
        idle();
        // Removing every finger sends the reset broadcast and leaves no fingers or permissions.
        assertNotNull(lastBroadcast("com.samsung.android.intent.action.FINGERPRINT_RESET"));
        assertEquals(0, service.getEnrolledFingers(null));
        assertNull(service.getEnrolledPermissions("app"));
    }

    @Test
    public void removedFingerLeavesEveryApp() {
        Client client = new Client();
        IBinder tokenA = register(client, "a");
        enroll(tokenA, "permA", 1, 7);
        Client other = new Client();
        IBinder tokenB = register(other, "b");
        enroll(tokenB, "permB", 2, 8);

        verifyInEnrollSession();
        assertTrue(service.removeEnrolledFinger(2));
        idle();
        // Removing finger 2 drops app b's row as well, since it owns that finger.
        assertEquals(Arrays.asList("1:permA"), service.getEnrolledPermissions(null));
        restart();
        // The removal persists across a restart.
        assertEquals(Arrays.asList("1:permA"), service.getEnrolledPermissions(null));
    }

    @Test
    public void removesPermissions() {
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, "perm", 1, 7);
        enroll(token, "perm", 2, 8);
        enroll(token, "other", 3, 9);

        // Removing a permission from one finger leaves its row with an empty permission, shown as
        // "1:".
        assertTrue(service.removeEnrolledPermission("app", "perm", 1));
        assertEquals(Arrays.asList("1:", "2:perm", "3:other"), service.getEnrolledPermissions("app"));
        assertTrue(service.removeEnrolledPermissions("app", "perm"));
        assertFalse(service.isEnrolledPermission("app", "perm"));
        assertTrue(service.isEnrolledPermission("app", "other"));
        // Once no finger of the app holds "perm", removing it again returns false.
        assertFalse(service.removeEnrolledPermissions("app", "perm"));
    }

    @Test
    public void removedUserLosesFingers() {
        Client client = new Client();
        IBinder token = register(client, "app");
        assertEquals(0, service.enrollForMultiUser(token, 10, "perm", 1));
        idle();
        swipeToEnroll(7);
        // Removing user 10 deletes that user's fingers. A later identify for user 10 still starts,
        // but the enrolled print then fails to match.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_REMOVED).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        idle();
        assertEquals(0, service.identifyForMultiUser(token, 10, null));
        idle();
        swipe(7);
        assertEquals(-1, client.last(13).eventResult);
    }

    @Test
    public void removedPackageLosesFingersOnVzw() {
        // The sales code is read at start, so the service is restarted after the override.
        ShadowSystemProperties.override("ro.csc.sales_code", "VZW");
        restart();
        Client client = new Client();
        android.os.Bundle spec = spec("com.vzw.app");
        // Fingers are stored under this own name, which the package-removed broadcast below
        // matches.
        spec.putString("ownName", "com.vzw.app");
        IBinder token = service.registerClient(client, spec);
        enroll(token, "perm", 1, 7);
        assertEquals(1 << 1, service.getEnrolledFingers("com.vzw.app"));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.vzw.app")));
        idle();
        assertEquals(0, service.getEnrolledFingers("com.vzw.app"));
        assertNull(service.getEnrolledPermissions("com.vzw.app"));
    }

    @Test
    public void namesEnrolledFingers() {
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, "perm", 1, 7);
        assertTrue(service.setIndexName(1, "thumb"));
        assertEquals("thumb", service.getIndexName(1));
        // Naming finger 2, which has nothing enrolled, returns true, but nothing is read back.
        assertTrue(service.setIndexName(2, "index"));
        assertNull(service.getIndexName(2));
    }

    @Test
    public void backupPasswordIsSetVerifiedAndFallsBackToLockSettings() {
        Client client = new Client();
        IBinder token = register(client, "app");
        assertTrue(service.setPassword("secret", null));
        idle();
        assertNotNull(lastBroadcast("com.samsung.android.intent.action.FINGERPRINT_PASSWORD_UPDATED"));
        assertTrue(service.verifyPassword(token, "secret", null));
        assertFalse(service.verifyPassword(token, "wrong", null));

        // The lock settings password is not accepted while the sensor is present.
        new LockSettings(app).setFingerprintPassword("lock", 0);
        assertFalse(service.verifyPassword(token, "lock", null));
        Fingerprint.setSensorPresent(false);
        // With no sensor, verification goes to the lock settings password, and the service's own
        // password no longer passes.
        assertTrue(service.verifyPassword(token, "lock", null));
        assertFalse(service.verifyPassword(token, "secret", null));
    }

    @Test
    public void processFidoAnswersForTheIdentifiedUser() {
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, "perm", 1, 7);
        byte[] request = "{\"challenge\":1}".getBytes();
        // Before any identify there is no identified user, so no response is produced.
        assertNull(service.processFIDO(token, "pkg", "perm", request));

        assertEquals(0, service.identify(token, null));
        idle();
        swipe(7);
        byte[] response = service.processFIDO(token, "pkg", "perm", request);
        assertNotNull(response);
        // After a match, the response depends on the request: another challenge gives different
        // bytes, and the same request gives the same bytes.
        assertFalse(Arrays.equals(response, service.processFIDO(token, "pkg", "perm", "{\"challenge\":2}".getBytes())));
        assertArrayEquals(response, service.processFIDO(token, "pkg", "perm", request));
    }

    @Test
    public void dumpListsVersionsClientsSensorAndDatabase() {
        Client client = new Client();
        IBinder token = register(client, "app");
        enroll(token, "perm", 1, 7);
        String dump = dump();
        assertTrue(dump.contains("Service Version : 1.2.0"));
        assertTrue(dump.contains("Lirbary Version : 1.5.210.3"));
        // The dump also lists a record named Silent Client, which this test never registers.
        assertTrue(dump.contains("appName=Silent Client"));
        assertTrue(dump.contains("appName=app"));
        assertTrue(dump.contains("Sensor Status : VCS_SENSOR_STATUS_OK"));
        assertTrue(dump.contains(" userId:0, appName:app, fingerIndex:1, permission:perm"));
    }

    @Test
    public void vzwPermissionAndAuthSession() {
        int uid = Binder.getCallingUid();
        // The calling uid resolves to this package, which is first installed without the system
        // flag.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "com.vzw.app");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.vzw.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.vzw.app";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertFalse(service.isVZWPermissionGranted("owner"));
        // Neither a non-system package nor an empty name is granted.
        assertFalse(service.isVZWPermissionGranted(""));
        // With the system flag set and the package installed again, the same check is granted.
        info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(service.isVZWPermissionGranted("owner"));

        assertTrue(service.notifyAuthSessionBegin());
        assertTrue(service.notifyAuthSessionEnd());
    }
}
