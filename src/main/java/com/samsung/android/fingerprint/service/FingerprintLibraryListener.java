/*
 * Declares callbacks for events, posted events and daemon death, with events passed as untyped
 * objects.
 */
package com.samsung.android.fingerprint.service;

public interface FingerprintLibraryListener {
    void onEvent(Object e);
    void onPostEvent(Object e);
    void onFpDaemonDied();
}
