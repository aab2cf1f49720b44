/*
 * Keeps one prototype command per name and produces fresh commands by cloning it. register()
 * stores a prototype under its commandName, and create() looks the name up and passes the varargs
 * to the prototype's create(), which fills the clone's fields. An unknown name yields null.
 */
package com.samsung.android.fingerprint.service;

import com.samsung.android.fingerprint.service.util.FingerprintLog;

import java.util.HashMap;
import java.util.Map;

public final class FingerprintLibraryCommandFactory {
    static final String TAG = "FingerprintLibraryCommandFactory";

    private Map<String, FingerprintLibraryCommand> mCommandMap;

    public FingerprintLibraryCommandFactory() {
        mCommandMap = new HashMap<String, FingerprintLibraryCommand>();
    }

    public FingerprintLibraryCommand create(String name, Object... arguments) {
        FingerprintLibraryCommand ret = null;

        if (mCommandMap.containsKey(name)) {
            FingerprintLibraryCommand proto = mCommandMap.get(name);
            ret = proto.create(arguments);
        }

        return ret;
    }

    /**
     * The first prototype registered under a name wins; a duplicate or null command returns false
     * and leaves the map unchanged.
     */
    public boolean register(FingerprintLibraryCommand cmd) {
        boolean ret = false;

        if (null != cmd) {
            if (mCommandMap.containsKey(cmd.commandName)) {
                FingerprintLog.w(TAG, "register: commandName(" + cmd.commandName + ") already added.");
            } else {
                mCommandMap.put(cmd.commandName, cmd);
                ret = true;
            }
        } else {
            FingerprintLog.w(TAG,"register: commandName may not be null.");
        }

        return ret;
    }
}
