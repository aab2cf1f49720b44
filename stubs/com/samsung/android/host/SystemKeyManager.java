// Stand-in for the host window manager's system-key requests: an app's component asks to receive
// a system key (such as HOME) itself, and gives it back. It remembers which component holds which key.
package com.samsung.android.host;

import android.content.ComponentName;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class SystemKeyManager {
    private static final SystemKeyManager sInstance = new SystemKeyManager();
    private final Map<Integer, ComponentName> mRequests = new HashMap<>();

    public static SystemKeyManager getInstance() {
        return sInstance;
    }

    public synchronized boolean requestSystemKeyEvent(int keyCode, ComponentName component, boolean request)
            throws RemoteException {
        if (component == null) {
            return false;
        }
        if (request) {
            mRequests.put(keyCode, component);
        } else if (component.equals(mRequests.get(keyCode))) {
            mRequests.remove(keyCode);
        }
        return true;
    }

    public synchronized boolean isSystemKeyEventRequested(int keyCode, ComponentName component) {
        return component != null && component.equals(mRequests.get(keyCode));
    }
}
