/*
 * Static methods wrap android.util.Log with tags prefixed by "FPMS_", each gated by a per-level
 * flag and some also by DEBUG, while an instance can append timestamped lines to a daily file on
 * non-user builds. createLogFile has to run before logToFile, which does nothing while mFile is
 * null. On a user build the context is never stored and both instance methods do nothing.
 */
package com.samsung.android.fingerprint.service.util;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FingerprintLog {

    static final String TAG = "FPMS_";

    /**
     * DEBUG is true on every build but a ship (user) build.
     */
    public static final boolean DEBUG = !Build.IS_USER;

    private static final boolean LOG_D = true;
    private static final boolean LOG_LOCK = false;
    private static final boolean LOG_I = true;
    private static final boolean LOG_W = true;
    private static final boolean LOG_E = true;
    private static final boolean DEBUG_FILE = true;

    private static final String PREFIX_LOG_FILE_NAME = "fp_";

    /**
     * Stored only when DEBUG, and read only by createLogFile, which likewise runs only when DEBUG.
     */
    private Context mContext = null;
    private File mFile = null;

    public FingerprintLog(Context context) {

        if (DEBUG) {
            mContext = context;
        }
    }

    public void logToFile(String string) {
        if (DEBUG && mFile != null) {
            FileOutputStream out = null;
            try {
                // The file is reopened in append mode for every line and closed at once, so no
                // stream stays open between calls; on an IOException the error goes through e()
                // and the line is lost.
                out = new FileOutputStream(mFile, true);
                String logFormat = String.format("%s: %s%n",
                        DateFormat.format("yy/MM/dd kk:mm:ss", System.currentTimeMillis()), string);
                out.write(logFormat.getBytes(Charset.forName("UTF-8")));
                out.close();
            } catch (IOException e1) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e2) {
                        e("FPMS", "logToFile e2:", e2);
                    }
                }
                e("FPMS", "logToFile e1:", e1);
            }
        }
    }

    public void createLogFile() {
        if (DEBUG) {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
                    "yyyy.MM.dd", Locale.ENGLISH);
            Date currentTime = new Date();
            String mTime = mSimpleDateFormat.format(currentTime);
            // The name is "fp_" plus the yyyy.MM.dd date, so every call on the same day names the
            // same file; createNewFile returns false for an existing file, which is then reused
            // and appended to.
            mFile = new File(mContext.getExternalFilesDir(null), PREFIX_LOG_FILE_NAME + mTime + ".dat");
            try {
                if (mFile.createNewFile()) {
                    d("FPMS", "log file is created");
                }
            } catch (Exception e) {
                e("FPMS", "Failure to create log file", e);
                // Clearing mFile keeps logToFile inert after a failed creation.
                mFile = null;
            }
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_D && DEBUG) {
            Log.d(concatTAG(tag), msg);
        }
    }

    /**
     * Unlike d, logs regardless of LOG_D and DEBUG.
     */
    public static void da(String tag, String msg) {
        Log.d(concatTAG(tag), msg);
    }

    public static void e(String tag, String msg) {
        if (LOG_E) {
            Log.e(concatTAG(tag), msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LOG_E) {
            if (DEBUG) {
                Log.e(concatTAG(tag), msg, tr);
            } else {
                // On user builds the stack trace is dropped and only the throwable's toString is
                // appended to the message.
                Log.e(concatTAG(tag), msg + tr);
            }
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_I) {
            Log.i(concatTAG(tag), msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_W) {
            Log.w(concatTAG(tag), msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (LOG_W) {
            if (DEBUG) {
                Log.w(concatTAG(tag), msg, tr);
            } else {
                Log.w(concatTAG(tag), msg + tr);
            }
        }
    }

    /**
     * For example "Config" becomes "FPMS_Config"; a null sub-tag yields just "FPMS_".
     */
    private static String concatTAG(String subTag) {
        return (subTag != null) ? TAG.concat(subTag) : TAG;
    }

    public static void lock(String tag, String msg) {
        if (LOG_LOCK) {
            Log.d(TAG.concat(tag), msg);
        }
    }


}
