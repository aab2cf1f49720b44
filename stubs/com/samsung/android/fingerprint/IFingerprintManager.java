// Stand-in for the fingerprint manager binder interface: the calls the service serves to client
// apps. Clients and the service share one process here, so the Stub is a local Binder.
package com.samsung.android.fingerprint;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public interface IFingerprintManager extends IInterface {
    /**
     * In AIDL-generated interfaces every method declares RemoteException; none of these do, so
     * callers need no handling for it.
     */
    IBinder registerClient(IFingerprintClient client, Bundle clientSpec);
    boolean unregisterClient(IBinder token);
    boolean openTransaction(IBinder token);
    boolean closeTransaction(IBinder token);
    boolean hasPendingCommand();
    int cancel(IBinder token);

    int enroll(IBinder token, String permissionName, int fingerIndex);
    int enrollForMultiUser(IBinder token, int userId, String permissionName, int fingerIndex);
    boolean notifyEnrollBegin();
    boolean notifyEnrollEnd();
    boolean pauseEnroll();
    boolean resumeEnroll();
    int getEnrollRepeatCount();

    int identify(IBinder token, String permissionName);
    int identifyForMultiUser(IBinder token, int userId, String permissionName);
    int identifyWithDialog(String pkgName, ComponentName cpname, IFingerprintClient client, Bundle attribute);
    int showIdentifyDialog(IBinder token, ComponentName cpname, String what, boolean call);
    void notifyApplicationState(int state, Bundle attrs);
    boolean notifyAuthSessionBegin();
    boolean notifyAuthSessionEnd();

    int getVersion();
    String getSensorServiceVersion();
    boolean isSensorReady();
    int getEnrolledFingers(String ownName);
    List<String> getEnrolledPermissions(String appName);
    boolean isEnrolledPermission(String appName, String permissionName);
    String[] getFingerprintIds(String ownName, String tunnel);
    String getFingerprintIdByFinger(int fingerIndex, String ownName, String tunnel);
    boolean isSupportFingerprintIds();
    int getLastImageQuality(String ownName);
    String getLastImageQualityMessage(String ownName);

    boolean removeEnrolledFinger(int fingerIndex);
    boolean removeEnrolledFinger(int fingerIndex, String ownName);
    boolean removeAllEnrolledFingers();
    boolean removeAllEnrolledFingers(String ownName);
    boolean removeEnrolledPermission(String appName, String permissionName, int fingerIndex);
    boolean removeEnrolledPermissions(String appName, String permissionName);

    String getIndexName(int index);
    boolean setIndexName(int index, String name);

    boolean setPassword(String password, String ownName);
    boolean verifyPassword(IBinder token, String password, String ownName);
    int verifyPassword(IBinder token, String password, String ownName, boolean isFirst);
    void notifyAlternativePasswordBegin();

    byte[] process(IBinder token, String permissionName, byte[] data);
    byte[] processFIDO(IBinder token, String packageName, String permissionName, byte[] data);
    boolean isVZWPermissionGranted(String ownName);

    String getSensorInfo();
    String getDaemonVersion();
    String[] getUserIdList();
    int verifySensorState(int mode, int moduleVendor, int keyId, int challenge, int touchMode);
    int request(int cmdId, int param);

    abstract class Stub extends Binder implements IFingerprintManager {
        private static final String DESCRIPTOR = "com.samsung.android.fingerprint.IFingerprintManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFingerprintManager asInterface(IBinder obj) {
            // A binder with no local interface for this descriptor gives null here, whereas an
            // AIDL-generated asInterface wraps it in a Proxy. The Stub also has no onTransact, so
            // only the in-process service object works through it.
            return obj == null ? null : (IFingerprintManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
