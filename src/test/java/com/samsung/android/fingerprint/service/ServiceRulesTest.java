/*
 * Checks the service's refusals and error paths through IFingerprintManager. Each test starts from
 * ServiceTestBase's freshly started service with all permissions granted. The tests issue a
 * command, call idle() so the loopers start it, and feed readings with swipe(). They then check
 * return codes and the events each Client recorded. Sensor loss is simulated through the static
 * Fingerprint.setSensorPresent switch, and restart() checks what outlives the service.
 */
package com.samsung.android.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;

import com.validity.fingerprint.Fingerprint;

import org.junit.Test;

import java.util.Arrays;

/** The rules and error paths the service's jobs rest on. */
public class ServiceRulesTest extends ServiceTestBase {

    @Test
    public void secondCommandOfOneClientIsRefusedAsInProgress() {
        IBinder token = register(new Client(), "app");
        // The first identify is accepted with 0. Once idle has started it, a second identify on
        // the same token gets -2 while the first is still running.
        assertEquals(0, service.identify(token, null));
        idle();
        assertEquals(-2, service.identify(token, null));
    }

    @Test
    public void focusMovesToTheNextClientOnceTheRunningCommandIsCancelled() {
        Client first = new Client();
        IBinder firstToken = register(first, "first");
        // Enrolling physical finger 7 at index 1 gives the later identify something to match when
        // finger 7 is swiped.
        enroll(firstToken, null, 1, 7);
        Client second = new Client();
        IBinder secondToken = register(second, "second");

        assertEquals(0, service.identify(firstToken, null));
        idle();
        assertEquals(0, service.identify(secondToken, null));
        idle();
        // The second client's identify ends the first one's: the first client receives event 13
        // (IDENTIFY_FINISHED in the event table) with status 8 (USER_CANCELLED).
        assertEquals(8, first.last(13).eventStatus);
        // The first token no longer has a running command, so cancelling it returns -1.
        assertEquals(-1, service.cancel(firstToken));
        swipe(7);
        assertEquals(0, second.last(13).eventResult);
        // The first client got exactly one finish event, so the swipe that completed the second
        // client's identify did not reach it again.
        assertEquals(1, first.count(13));
    }

    @Test
    public void callsWithoutTheirPermissionAreRefused() {
        IBinder token = register(new Client(), "app");
        // Permissions are denied only after registering, so registration itself still works. Each
        // of the eight calls below is then expected to throw SecurityException.
        shadowOf(app).denyPermissions("com.samsung.android.permission.ENROLL_FINGERPRINT",
                "com.samsung.android.permission.READ_PASSWORD_FINGERPRINT",
                "com.samsung.android.permission.WRITE_PASSWORD_FINGERPRINT", "android.permission.DUMP");
        for (Runnable call : Arrays.<Runnable>asList(
                () -> service.enroll(token, "perm", 1),
                () -> service.identifyForMultiUser(token, 10, null),
                () -> service.removeEnrolledFinger(1),
                () -> service.removeAllEnrolledFingers(),
                () -> service.removeEnrolledPermissions("app", "perm"),
                () -> service.setIndexName(1, "thumb"),
                () -> service.setPassword("secret", null),
                () -> service.verifyPassword(token, "secret", null))) {
            try {
                call.run();
                // fail throws an AssertionError, which the SecurityException catch does not take,
                // so a call that goes through fails the test.
                fail("no SecurityException");
            } catch (SecurityException expected) {
                // refused
            }
        }
        // With DUMP denied, dump still returns normally; its text is expected to start with the
        // refusal.
        assertTrue(dump().startsWith("Permission Denial"));
    }

    @Test
    public void wrongArgumentsAndUnknownTokensAreRefused() {
        IBinder token = register(new Client(), "app");
        assertNull(service.registerClient(null, spec("app")));
        assertNull(service.registerClient(new Client(), null));
        // Finger indexes 0 and 21 are both refused with -1, while other tests enroll at 1, 2 and
        // 3.
        assertEquals(-1, service.enroll(token, "perm", 0));
        assertEquals(-1, service.enroll(token, "perm", 21));
        IBinder unknown = new Client();
        // For a binder that registerClient never returned, enroll answers -1, while identify and
        // cancel answer -3.
        assertEquals(-1, service.enroll(unknown, "perm", 1));
        assertEquals(-3, service.identify(unknown, null));
        assertEquals(-3, service.cancel(unknown));
        assertFalse(service.unregisterClient(unknown));
        assertNull(service.processFIDO(unknown, "pkg", "perm", new byte[] { 1 }));
        // A registered token with empty data also gets null.
        assertNull(service.processFIDO(token, "pkg", "perm", new byte[0]));
        assertFalse(service.removeEnrolledPermission("app", "perm", 0));
        // For removeEnrolledPermission, index 0 is refused, while 11 is accepted.
        assertTrue(service.removeEnrolledPermission("app", "perm", 11));
    }

    @Test
    public void sensorNotReadyRefusesCommands() {
        IBinder token = register(new Client(), "app");
        // With the sensor gone after startup, commands answer -1 and queries give empty values (0,
        // null, false) rather than throwing.
        Fingerprint.setSensorPresent(false);
        assertEquals(-1, service.enroll(token, "perm", 1));
        assertEquals(-1, service.identify(token, null));
        assertEquals(0, service.getEnrolledFingers(null));
        assertNull(service.getFingerprintIds(null, null));
        assertNull(service.getFingerprintIdByFinger(1, null, null));
        assertFalse(service.notifyEnrollBegin());
        assertFalse(service.notifyAuthSessionBegin());
        assertFalse(service.setPassword("secret", null));
        assertNull(service.processFIDO(token, "pkg", "perm", new byte[] { 1 }));
    }

    @Test
    public void sensorTakenAwayDuringIdentifyAndEnrollEndsThemWhenItReturns() {
        Client client = new Client();
        IBinder token = register(client, "app");
        assertEquals(0, service.identify(token, null));
        idle();
        Fingerprint.setSensorPresent(false);
        idle();
        // Losing the sensor mid-identify sends event 14 with status 7 but leaves the command
        // pending. Only the sensor's return ends it, with event 13 and the same status.
        assertEquals(7, client.last(14).eventStatus);
        assertTrue(service.hasPendingCommand());
        Fingerprint.setSensorPresent(true);
        idle();
        assertEquals(7, client.last(13).eventStatus);
        assertFalse(service.hasPendingCommand());

        assertEquals(0, service.enroll(token, "perm", 1));
        idle();
        Fingerprint.setSensorPresent(false);
        idle();
        // For enroll, the loss shows as event 3 with status 7. The return then finishes it with
        // event 4, result -1, status 7.
        assertEquals(7, client.last(3).eventStatus);
        Fingerprint.setSensorPresent(true);
        idle();
        assertEquals(-1, client.last(4).eventResult);
        assertEquals(7, client.last(4).eventStatus);
        assertFalse(service.hasPendingCommand());
    }

    @Test
    public void sensorCheckRetriesOnTheDelayTable() {
        Fingerprint.setSensorPresent(false);
        // Restarting with the sensor absent makes the startup check fail from the start.
        restart();
        // Five retries a second apart, then three seconds apart.
        idleFor(5000);
        // Traced: one failure at start plus one at each of 1000, 2000, 3000, 4000 and 5000 ms
        // gives 6.
        assertTrue(dump().contains("Count of initialization fails : 6"));
        idleFor(2999);
        assertTrue(dump().contains("Count of initialization fails : 6"));
        idleFor(1);
        // The next failure lands at 8000 ms, 3000 ms after the one at 5000, so 7999 ms still shows
        // 6.
        assertTrue(dump().contains("Count of initialization fails : 7"));
        assertFalse(service.isSensorReady());
        Fingerprint.setSensorPresent(true);
        idleFor(3000);
        // The retry due at 11000 ms finds the sensor back.
        assertTrue(service.isSensorReady());
        assertEquals("1.5.210.3", service.getSensorServiceVersion());
    }

    @Test
    public void permissionDatabaseSurvivesRestart() {
        IBinder token = register(new Client(), "app");
        enroll(token, "perm", 1, 7);
        enroll(token, "other", 2, 8);
        assertTrue(service.removeEnrolledPermission("app", "other", 2));
        // Idling lets the database thread write the removal before the service is torn down.
        idle();
        restart();
        assertTrue(service.isEnrolledPermission("app", "perm"));
        assertFalse(service.isEnrolledPermission("app", "other"));
        // Both fingers stay enrolled even though "other" is gone: bit n stands for index n, so
        // indexes 1 and 2 give 2 + 4 = 6.
        assertEquals(1 << 1 | 1 << 2, service.getEnrolledFingers(null));
    }
}
