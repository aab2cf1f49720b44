/*
 * Base for the service tests: it starts the service the way its host does and talks to it the way
 * client apps do. Before each test it grants the app's requested permissions, starts
 * FingerprintServiceStarter with the START intent and binds an IFingerprintManager. After each
 * test it puts the sensor back and calls cleanUpService. Helpers drive the loopers, feed fake
 * sensor swipes, register Client callbacks and enroll fingers. Callers must idle after each
 * command before swiping, because commands start only when their posted messages run.
 */
package com.samsung.android.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.samsung.android.fingerprint.IFingerprintManager;
import com.validity.fingerprint.Fingerprint;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the service as its host does and talks to it as client apps do. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final String START = "com.samsung.android.fingerprint.action.START_SERVICE";
    static final String UNLOCK = "com.android.settings.permission.unlock";

    protected Application app;
    protected ServiceController<FingerprintServiceStarter> controller;
    /**
     * restart replaces this field, so tests must read it after a restart rather than keep an
     * earlier copy.
     */
    protected IFingerprintManager service;

    /** A client app's callback, keeping a copy of each event it receives. */
    static class Client extends IFingerprintClient.Stub {
        final List<FingerprintEvent> events = new ArrayList<>();

        @Override
        public void onFingerprintEvent(FingerprintEvent event) {
            // The copy keeps the values as they were at delivery, whatever the sender later does
            // with the object it passed. putAll copies the Bundle's entries but not the values
            // inside them.
            FingerprintEvent copy = new FingerprintEvent(event.eventId);
            copy.eventResult = event.eventResult;
            copy.eventStatus = event.eventStatus;
            copy.eventData.putAll(event.eventData);
            events.add(copy);
        }

        /**
         * Searches from the newest event, so a repeated id gives its latest copy. It returns null
         * when the id never arrived, and a caller reading a field from that result then fails with
         * NullPointerException.
         */
        FingerprintEvent last(int eventId) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).eventId == eventId) {
                    return events.get(i);
                }
            }
            return null;
        }

        int count(int eventId) {
            int count = 0;
            for (FingerprintEvent event : events) {
                count += event.eventId == eventId ? 1 : 0;
            }
            return count;
        }
    }

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        service = start();
    }

    @After
    public void stopService() {
        // The sensor switch is static, so a test that removed the sensor would otherwise leave the
        // next test without one.
        Fingerprint.setSensorPresent(true);
        if (service != null) {
            ((FingerprintManagerService) service).cleanUpService();
        }
        // Runs whatever cleanUpService posted before the next test builds a new service.
        idle();
    }

    IFingerprintManager start() {
        Intent intent = new Intent(START);
        // startCommand is called with flags 0 and start id 1.
        controller = Robolectric.buildService(FingerprintServiceStarter.class, intent).create().startCommand(0, 1);
        idle();
        return IFingerprintManager.Stub.asInterface(controller.get().onBind(intent));
    }

    /** Ends the running service and starts a new one, as after a restart of its process. */
    void restart() {
        ((FingerprintManagerService) service).cleanUpService();
        // The old service's posted work finishes before the new one starts, so the two never
        // interleave.
        idle();
        service = start();
    }

    String dump() {
        StringWriter out = new StringWriter();
        ((FingerprintManagerService) service).dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    /** Lets the main looper and the database thread finish what they were given. */
    static void idle() {
        // Each looper is idled once, in the order getAllLoopers lists them.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    static void idleFor(long millis) {
        // Runs the main looper's tasks that fall due within millis, which is how the sensor retry
        // delays are stepped through. Other loopers are not idled here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void swipe(int finger) {
        Fingerprint.swipe(finger);
        // Idling after each reading lets the service handle it before the caller's next step.
        idle();
    }

    static Bundle spec(String appName) {
        Bundle spec = new Bundle();
        spec.putString("appName", appName);
        return spec;
    }

    IBinder register(Client client, String appName) {
        return service.registerClient(client, spec(appName));
    }

    /** Enrolls a physical finger at an index with the sensor's 5 good swipes. */
    void enroll(IBinder token, String permission, int index, int finger) {
        // The enroll must be accepted, and idle must start it, before the swipes can count toward
        // it.
        assertEquals(0, service.enroll(token, permission, index));
        idle();
        swipeToEnroll(finger);
    }

    static void swipeToEnroll(int finger) {
        for (int i = 0; i < 5; i++) {
            swipe(finger);
        }
    }

    /** Makes the enroll session verified, as Settings does with the backup password. */
    void verifyInEnrollSession() {
        service.notifyEnrollBegin();
        service.setPassword("backup", null);
        idle();
    }
}
