/*
 * Starts the service the way its host does and prints what a client sees, with no assertions. It
 * grants the app every permission its manifest requests, then builds FingerprintServiceStarter
 * with the START_SERVICE intent and runs create and startCommand. It idles the main looper before
 * binding, so the service's startup work has run. It then turns the bound binder into an
 * IFingerprintManager, prints four query answers, and writes the service's dump to standard
 * output.
 */
package com.samsung.android.fingerprint.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.android.fingerprint.IFingerprintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintWriter;

/**
 * Starts the service as its host does (README's start command): the install grants the
 * manifest's permissions, START_SERVICE starts it, a client binds and asks what a client asks.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLauncher {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to the console, so the service's log lines appear between
        // the printed answers.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric leaves every permission denied until it is granted. Granting the whole
        // requested list lets the service's permission checks pass, as an install would.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);

        Intent intent = new Intent("com.samsung.android.fingerprint.action.START_SERVICE");
        FingerprintServiceStarter starter = Robolectric.buildService(FingerprintServiceStarter.class, intent)
                .create().startCommand(0, 1).get();
        // startCommand returns before anything posted to the main looper runs. Idling here makes
        // sure that work is done before the first query.
        shadowOf(Looper.getMainLooper()).idle();

        IBinder binder = starter.onBind(intent);
        // asInterface succeeds because onBind hands back the service object itself in this
        // process.
        IFingerprintManager manager = IFingerprintManager.Stub.asInterface(binder);
        System.out.println("getVersion() = " + manager.getVersion());
        System.out.println("isSensorReady() = " + manager.isSensorReady());
        System.out.println("getSensorServiceVersion() = " + manager.getSensorServiceVersion());
        System.out.println("getEnrolledFingers(null) = " + manager.getEnrolledFingers(null));
        PrintWriter dump = new PrintWriter(System.out);
        ((FingerprintManagerService) binder).dump(null, dump, new String[0]);
        // This PrintWriter over System.out does not flush on its own, so the dump text could stay
        // buffered without this call.
        dump.flush();
    }
}
