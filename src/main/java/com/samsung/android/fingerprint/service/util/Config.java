/*
 * Tracks failed fingerprint attempts and a lockout deadline in synchronized static fields,
 * mirrored into SharedPreferences once initFailedFingerprintAttemptsFromPrefrence has supplied
 * them; before that, changes stay in memory only. reportFailedFingerprintAttempts counts failures
 * in rounds of DEFAULT_TRY_COUNT, and each full round adds one to the overall count and starts a
 * timeout. getRemaingTimeToUnlock turns the stored deadline into milliseconds left, and
 * resetFailedFingerprintAttempts clears all three values.
 */
package com.samsung.android.fingerprint.service.util;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.SystemProperties;

public class Config {
    private static final String TAG = "Config";

    public static final boolean IS_DEVICE_WHITE_THEME =
            "white".equals(SystemProperties.get("ro.build.scafe.cream"));

    public static final String PREF_ATTEMPT_REMAIN_COUNT = "pref_attempt_remain_count";
    public static final String PREF_ATTEMPT_OVERALL_COUNT = "pref_attempt_overall_count";
    public static final String PREF_ATTEMPT_DEADLINE = "pref_attempt_deadline";

    /**
     * Lockout length; deadlines are SystemClock.elapsedRealtime() values, so they ignore
     * wall-clock changes but restart from zero after a reboot.
     */
    public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30000;
    public static final long FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS = 1000;
    public static final long FAILED_ATTEMPT_TIMEOUT_MARGIN = 1000;
    public static final int DEFAULT_TRY_COUNT = 5;
    public static final int ATTEMPT_OVERALL_MAX = 4;

    private static int mFailedFingerprintAttempts = 0;
    private static int mOverallFailedFingerprintAttempts = 0;
    /**
     * Holds an absolute elapsedRealtime deadline rather than a duration, with 0 meaning no
     * lockout.
     */
    private static long mRemaingTimeToUnlock = 0;

    private static SharedPreferences mPrefrences;

    public synchronized static void reportFailedFingerprintAttempts() {

        mFailedFingerprintAttempts++;

        // Example: with four failures recorded, the fifth call reaches 5, so the overall count
        // rises by one, the round counter returns to 0 and the deadline is set 30000 ms ahead, all
        // three persisted together.
        if (mFailedFingerprintAttempts >= DEFAULT_TRY_COUNT) {
            mOverallFailedFingerprintAttempts++;
            mFailedFingerprintAttempts = 0;
            mRemaingTimeToUnlock = SystemClock.elapsedRealtime() + Config.FAILED_ATTEMPT_TIMEOUT_MS;

            if (mPrefrences != null) {
                mPrefrences.edit()
                        .putLong(Config.PREF_ATTEMPT_DEADLINE, mRemaingTimeToUnlock)
                        .putInt(Config.PREF_ATTEMPT_REMAIN_COUNT, 0)
                        .putInt(Config.PREF_ATTEMPT_OVERALL_COUNT, mOverallFailedFingerprintAttempts)
                        .apply();
            }
        } else {
            if (mPrefrences != null) {
                mPrefrences.edit()
                        .putInt(Config.PREF_ATTEMPT_REMAIN_COUNT, mFailedFingerprintAttempts)
                        .apply();
            }
        }
    }

    public synchronized static int getFailedFingerprintAttempts() {

        FingerprintLog.i(TAG, "getFailedFingerprintAttempts: return " + mFailedFingerprintAttempts);
        return mFailedFingerprintAttempts;
    }

    public synchronized static int getOverallFailedFingerprintAttempts() {
        FingerprintLog.i(TAG, "getOverallFailedFingerprintAttempts: return " + mOverallFailedFingerprintAttempts);
        return mOverallFailedFingerprintAttempts;
    }

    public synchronized static long getRemaingTimeToUnlock() {
        long retTime = 0;
        // Zero stays zero; a deadline already passed is cleared so later calls also return 0.
        if (mRemaingTimeToUnlock != 0) {
            retTime = (mRemaingTimeToUnlock - SystemClock.elapsedRealtime());
            if (retTime <= 0) {
                retTime = mRemaingTimeToUnlock = 0;
            } else if (retTime > Config.FAILED_ATTEMPT_TIMEOUT_MS) {
                setRemaingTimeToUnlock();
                retTime = mRemaingTimeToUnlock;
            }
        }
        FingerprintLog.i(TAG, "getRemaingTimeToUnlock: return " + retTime);
        return retTime;
    }

    public synchronized static void setRemaingTimeToUnlock() {
        mRemaingTimeToUnlock = SystemClock.elapsedRealtime() + Config.FAILED_ATTEMPT_TIMEOUT_MS;

        if (mPrefrences != null) {
            mPrefrences.edit()
                    .putLong(Config.PREF_ATTEMPT_DEADLINE, mRemaingTimeToUnlock)
                    .apply();
        }
    }

    public synchronized static void resetFailedFingerprintAttempts() {
        mFailedFingerprintAttempts = 0;
        mOverallFailedFingerprintAttempts = 0;
        mRemaingTimeToUnlock = 0;

        if (mPrefrences != null) {
            mPrefrences.edit()
                    .putLong(Config.PREF_ATTEMPT_DEADLINE, 0)
                    .putInt(Config.PREF_ATTEMPT_REMAIN_COUNT, 0)
                    .putInt(Config.PREF_ATTEMPT_OVERALL_COUNT, 0)
                    .apply();
        } else {
            FingerprintLog.e(TAG, "resetNoMatchCount: SharedPreferences is null");
        }
    }

    /**
     * Persistence works only after this runs; a null argument keeps the current values and
     * preference reference.
     */
    public synchronized static void initFailedFingerprintAttemptsFromPrefrence(SharedPreferences pref) {
        if (pref != null) {
            mPrefrences = pref;
            mFailedFingerprintAttempts = mPrefrences.getInt(PREF_ATTEMPT_REMAIN_COUNT, 0);
            mOverallFailedFingerprintAttempts = mPrefrences.getInt(PREF_ATTEMPT_OVERALL_COUNT, 0);
            mRemaingTimeToUnlock = mPrefrences.getLong(PREF_ATTEMPT_DEADLINE, 0);
            // Same check as in getRemaingTimeToUnlock: a stored deadline of 500000 read at an
            // elapsedRealtime of 20000 leaves 480000 ms, more than the timeout, so a new deadline
            // of 50000 is set.
            if ((mRemaingTimeToUnlock - SystemClock.elapsedRealtime()) > Config.FAILED_ATTEMPT_TIMEOUT_MS) {
                setRemaingTimeToUnlock();
            }
        } else {
            FingerprintLog.e(TAG, "SharedPreferences is null");
        }

    }
}
