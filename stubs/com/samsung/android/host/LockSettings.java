// Stand-in for the host's fingerprint additions to its lock settings: per user, whether the lock
// screen is the fingerprint lock and the backup password that lock screen checks (none at first).
// Kept in the app's preferences, which the Robolectric host starts empty in each test.
package com.samsung.android.host;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class LockSettings {
    private final SharedPreferences mSettings;

    public LockSettings(Context context) {
        mSettings = context.getSharedPreferences("host_lock_settings", Context.MODE_PRIVATE);
    }

    public boolean isFingerPrintLockscreen(int userId) {
        return mSettings.getBoolean("fingerprint_lockscreen_" + userId, false);
    }

    public void setFingerPrintLockscreen(boolean enabled, int userId) {
        mSettings.edit().putBoolean("fingerprint_lockscreen_" + userId, enabled).commit();
    }

    public boolean checkFingerprintPassword(String password, int userId) {
        String stored = mSettings.getString("backup_password_" + userId, null);
        return stored != null && password != null
                && MessageDigest.isEqual(stored.getBytes(StandardCharsets.US_ASCII),
                        hash(password).getBytes(StandardCharsets.US_ASCII));
    }

    public void setFingerprintPassword(String password, int userId) {
        mSettings.edit().putString("backup_password_" + userId, hash(password)).commit();
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
