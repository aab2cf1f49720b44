/*
 * Android service that marks its process important while it exists. On each start request it
 * creates the fingerprint manager service, unless one is already registered with ServiceManager
 * under "fingerprint_service". onCreate and onDestroy switch the importance on and off with the
 * same token, onStartCommand obtains the manager instance, and onBind hands out that instance's
 * binder.
 */
package com.samsung.android.fingerprint.service;

import android.app.ActivityManagerNative;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.samsung.android.fingerprint.IFingerprintManager;
import com.samsung.android.fingerprint.service.util.FingerprintLog;

public class FingerprintServiceStarter extends Service {
    private static final String TAG = "FingerprintServiceStarter";
    /**
     * Identifies this process's importance request; the same token is passed both when setting and
     * when clearing it.
     */
    final IBinder mForegroundToken = new Binder();
    private IFingerprintManager.Stub mService;

    public FingerprintServiceStarter() {
        super();
    }

    @Override
    public void onCreate() {
        FingerprintLog.i(TAG, "onCreate: called");
        setProcessForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (null == intent) {
            action = null;
        } else {
            action = intent.getAction();
        }

        FingerprintLog.d(TAG, "onStartCommand: intent=" + intent);
        FingerprintLog.i(TAG, "onStartCommand: action=" + action);

        if (ServiceManager.getService("fingerprint_service") == null) {
            // The flag is true only for the START_SERVICE action; a null intent or any other
            // action gives false.
            boolean startFlag = "com.samsung.android.fingerprint.action.START_SERVICE".equals(action);
            FingerprintLog.i(TAG, "Creating FingerprintManagerService..., start flag: " +startFlag);    
            mService = FingerprintManagerService.getInstance(this, startFlag);
        } else {
            FingerprintLog.e(TAG, "FingerprintManagerService already exists...");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
    	FingerprintLog.i(TAG, "onBind: intent=" + intent);
        // Returns null when this instance never obtained the manager, for example when it was
        // already registered at start time or no start request arrived before binding.
        return (mService != null) ? mService.asBinder() : null;
    }

    @Override
    public void onDestroy() {
        setProcessForeground(false);
    }

    private void setProcessForeground(boolean foreground) {
    	FingerprintLog.i(TAG, "setProcessForeground : " + foreground);
    	
        try {
        	ActivityManagerNative.getDefault().setProcessImportant(mForegroundToken, android.os.Process.myPid(), foreground, TAG);
        } catch (RemoteException re) {
        	FingerprintLog.w(TAG, "setProcessForeground, RemoteException", re);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
