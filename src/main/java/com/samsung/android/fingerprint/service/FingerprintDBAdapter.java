/*
 * Keeps fingerprint permission records as an in-memory map (user id, then app name, then finger
 * index, then a permission list), loaded once from fingerprint_table when start() runs. Every
 * query method reads only that map. Each insert or removal changes the map right away and posts a
 * message so the background FingerprintDBThread writes the same change to the table later. start()
 * must run before any insert or remove, because it creates the handler those messages go to. The
 * synchronized getPermissionMap and *Locked methods each open the shared database, use it and
 * close it; the lock keeps one method from closing the database while another is using it.
 */
package com.samsung.android.fingerprint.service;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.samsung.android.fingerprint.service.util.FingerprintLog;
import com.samsung.android.fingerprint.service.util.ValueUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is an interface for reading and writing data to and from the
 * database
 */
public class FingerprintDBAdapter {
    private static final String TAG = "FingerprintDBAdapter";
    /**
     * When true, the whole map is written to the log after start() and after each in-memory
     * change.
     */
    private static final boolean DEBUG_DUMP_PERMISSION_MAP = true;
    /**
     * Results of insert(): a negative value for a missing permission, 0 for a row already in the
     * map, 1 when the map took the row.
     */
    public final static int INSERT_FAIL_PERMISSION_IS_NULL = -1;
    public final static int INSERT_FAIL_DUPLECATED_DATA = 0;
    public final static int INSERT_SUCCESS = 1;

    /**
     * Results of the remove methods; 0 and -1 are not used here, so they cannot be mixed up with
     * insert results.
     */
    public final static int REMOVE_SUCCESS = 1;
    public final static int REMOVE_FAIL_NO_SUCH_DATA = 2;
    public final static int REMOVE_FAIL_USERID_DATA_EMPTY = 3;

    /**
     * Used to build the database helper on each open() and to find the database file path in
     * start().
     */
    private Context mContext = null;

    // Stores a mapping of user id, package name, finger index, and permission
    private SparseArray<Map<String, SparseArray<List<String>>>> mPermissionMapArray = new SparseArray<>();
    /**
     * Created in the constructor but not started; start() starts it.
     */
    public FingerprintDBThread mFingerprintDBThread;

    /**
     * Message codes sent to the database thread; each one picks which *Locked writer the handler
     * calls with the FingerprintData carried in Message.obj.
     */
    private final static int INSERT_FINGERPRINT_DATA = 0;
    private final static int REMOVE_ENROLLED_PERMISSIONS = 1;
    private final static int REMOVE_ENROLLED_FINGER = 2;
    private final static int REMOVE_ENROLLED_PERMISSION = 3;
    private final static int REMOVE_ALL_ENROLLED_FINGER = 4;

    /**
     * Replaced by a new helper on every open(), so it is only the one used by the most recent
     * open.
     */
    private FingerprintDBHelper mFingerprintDBHelper;
    /**
     * Valid only between an open() and the matching close(); every method that touches the
     * database does both.
     */
    private SQLiteDatabase mFingerprintDB;

    /**
     * Carries one write's arguments from the calling thread to the handler thread; fields a
     * message does not use are set to -1 or null.
     */
    protected static class FingerprintData {
        int mUserId;
        String mAppName;
        int mFingerIndex;
        String mPermission;

        public FingerprintData(int userId, String appName, int fingerIndex, String permission) {
            this.mUserId = userId;
            this.mAppName = appName;
            this.mFingerIndex = fingerIndex;
            this.mPermission = permission;
        }
    }

    /**
     * Single worker thread that turns queued map changes into SQL statements in the order they
     * were sent.
     */
    class FingerprintDBThread extends HandlerThread {
        private Handler mFingerprintDBHandler;

        public FingerprintDBThread(String name) {
            super(name);
            // As a daemon it does not stop the JVM from exiting while its looper is still waiting
            // for messages.
            setDaemon(true);
        }

        @Override
        public synchronized void start() {
            super.start();
            // getLooper() waits until the looper is up, so once start() returns any insert or
            // remove can post a message; all database writes then run one at a time on this thread.
            mFingerprintDBHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Messages with an unknown what code fall through the switch and write
                    // nothing, but still cause the rebuild below.
                    switch (msg.what) {
                        case INSERT_FINGERPRINT_DATA: {
                            FingerprintData args = (FingerprintData) msg.obj;
                            insertLocked(args.mUserId, args.mAppName, args.mFingerIndex,
                                    args.mPermission);
                            break;
                        }
                        case REMOVE_ENROLLED_PERMISSIONS: {
                            FingerprintData args = (FingerprintData) msg.obj;
                            removeEnrolledPermissionsLocked(args.mUserId, args.mAppName,
                                    args.mPermission);
                            break;
                        }
                        case REMOVE_ENROLLED_FINGER: {
                            FingerprintData args = (FingerprintData) msg.obj;
                            removeEnrolledFingerLocked(args.mUserId, args.mAppName,
                                    args.mFingerIndex);
                            break;
                        }
                        case REMOVE_ENROLLED_PERMISSION: {
                            FingerprintData args = (FingerprintData) msg.obj;
                            removeEnrolledPermissionLocked(args.mUserId, args.mAppName,
                                    args.mPermission, args.mFingerIndex);
                            break;
                        }
                        case REMOVE_ALL_ENROLLED_FINGER: {
                            FingerprintData args = (FingerprintData) msg.obj;
                            removeAllEnrolledFingersLocked(args.mUserId, args.mAppName);
                            break;
                        }
                    }

                    // Re-reads the whole table into a new map only so it can be logged after each
                    // write; the result is not stored, and mPermissionMapArray stays the map that
                    // queries use.
                    SparseArray<Map<String, SparseArray<List<String>>>> dPermissionMap = getPermissionMap();
                    dumpPermissionMap(dPermissionMap);
                }
            };
        }

        /**
         * Posts to the handler created in start(); messages are handled in the order they
         * are sent, so a remove sent after an insert is written after it.
         */
        public void sendMessage(Message msg) {
            // The handler is null until start() has run, so this must not be called earlier.
            mFingerprintDBHandler.sendMessage(msg);
        }

        public void stopLooper() {
            // Looper.quit() drops messages still in the queue, so writes posted but not yet
            // handled never reach the table while the map already holds them.
            mFingerprintDBHandler.getLooper().quit();
        }
    }

    public FingerprintDBAdapter(Context context) {
        // Only stores the context and creates the thread; start() must follow before the adapter
        // is used.
        this.mContext = context;
        mFingerprintDBThread = new FingerprintDBThread("FingerprintDBThread");
    }

    public void start() {
        // The thread starts first so its handler exists before the map can be changed and messages
        // posted.
        mFingerprintDBThread.start();
        mFingerprintDBHelper = new FingerprintDBHelper(mContext);

        File dbFileCheck = mContext.getDatabasePath(getDBName());
        // A missing file is only logged; the load below still runs.
        if (!dbFileCheck.exists()) {
            FingerprintLog.e(TAG, "DataBase is not exist!");
        }

        // Replaces the empty map from the field initializer with one built from the table; queries
        // before this line see no data.
        mPermissionMapArray = getPermissionMap();
        if (DEBUG_DUMP_PERMISSION_MAP)
            dumpPermissionMap(mPermissionMapArray);
    }

    private FingerprintDBAdapter open() throws SQLException {
        // A new helper is made on every call, and the writable database it returns is kept in the
        // shared field until close().
        mFingerprintDBHelper = new FingerprintDBHelper(mContext);
        mFingerprintDB = mFingerprintDBHelper.getWritableDatabase();

        return this;
    }

    private void close() {
        // Closes only the database handle; the helper object is left to be replaced on the next
        // open().
        mFingerprintDB.close();
    }

    private String getDBName() {
        return FingerprintDBHelper.DB_NAME;
    }

    /**
     * Returns a Cursor over all rows of the fingerprint table
     *
     * @return Cursor over all rows, or null if the query failed
     */
    private Cursor query() {
        // Needs open() to have run first because it reads mFingerprintDB; the caller must close
        // the returned cursor.
        Cursor cursor = null;
        String sql = "SELECT * FROM fingerprint_table;";

        try {
            cursor = mFingerprintDB.rawQuery(sql, null);
        } catch (SQLException e) {
            FingerprintLog.e(TAG, "query: failed", e);
        }

        return cursor;
    }

    public void dump(PrintWriter pw) {
        // Prints the in-memory map and then a map freshly read from the table, so a maintainer can
        // see whether they match; the second call opens the database.
        dumpPermissionMap("  * Data of memory:", pw, mPermissionMapArray);
        pw.println("");
        dumpPermissionMap("  * Data of database:", pw, getPermissionMap());
    }

    public void dumpPermissionMap(String title, PrintWriter pw,
                                  SparseArray<Map<String, SparseArray<List<String>>>> map) {
        pw.println(title);
        String dumpPermissionMapString = permissionMapToString(map);
        // A null string means the map has user entries but no permission lines, not that the map
        // is empty.
        if (dumpPermissionMapString == null) {
            pw.println("    map is broken");
        } else {
            pw.println(dumpPermissionMapString);
        }
    }

    /**
     * Makes one line per stored permission, e.g. " userId:0, appName:a, fingerIndex:2,
     * permission:p". An empty outer map gives a fixed message. It returns null when users exist
     * but every list is empty, e.g. {0: {"a": {2: []}}} after its only permission was removed.
     */
    private String permissionMapToString(
            SparseArray<Map<String, SparseArray<List<String>>>> permissionMap) {
        StringBuffer resultSB = new StringBuffer();
        resultSB.setLength(0);
        int userIndex;

            if (permissionMap.size() <= 0) {
                resultSB.append("PermissionMap : empty - DB has no data!");
                return resultSB.toString();
            }

            for (userIndex = 0; userIndex < permissionMap.size(); userIndex++) {
                int userId = permissionMap.keyAt(userIndex);
                Map<String, SparseArray<List<String>>> appNameMap = permissionMap.get(userId);
                if (appNameMap == null)
                    continue;

                Iterator<Map.Entry<String, SparseArray<List<String>>>> appNameIterator = appNameMap
                        .entrySet().iterator();
                while (appNameIterator.hasNext()) {
                    Map.Entry<String, SparseArray<List<String>>> appNameEntry = appNameIterator
                            .next();
                    String appName = appNameEntry.getKey();
                    SparseArray<List<String>> fingerIndexSparseArray = appNameEntry.getValue();
                    for (int permissionListIdx = 0; permissionListIdx < fingerIndexSparseArray
                            .size(); permissionListIdx++) {
                        int fingerIndex = fingerIndexSparseArray.keyAt(permissionListIdx);
                        List<String> permissionList = fingerIndexSparseArray.get(fingerIndex);
                        if (permissionList == null)
                            continue;

                        Iterator<String> permissionIterator = permissionList.iterator();
                        while (permissionIterator.hasNext()) {
                            String permission = permissionIterator.next();

                            resultSB.append(" userId").append(":").append(userId).append(", ")
                                    .append("appName").append(":").append(appName).append(", ")
                                    .append("fingerIndex").append(":").append(fingerIndex)
                                    .append(", ").append("permission").append(":").append(permission).append('\n');
                        }
                    }
                }
            }

            if (resultSB.length() == 0) {
                return null;
            } else {
                return resultSB.toString();
            }
    }

    private void dumpPermissionMap(
            SparseArray<Map<String, SparseArray<List<String>>>> permissionMap) {
        // Same null rule as the printing version, but the result goes to the log instead of a
        // writer.
        String dumpPermissionMapString = permissionMapToString(permissionMap);
        if (dumpPermissionMapString == null) {
            FingerprintLog.e(TAG, "PermissionMap: Failed to dump");
        } else {
            FingerprintLog.d(TAG, dumpPermissionMapString);
        }
    }

    /**
     * Builds a new map from every table row; makePermissionMap adds each row in place and skips a
     * duplicate one.
     */
    private synchronized SparseArray<Map<String, SparseArray<List<String>>>> getPermissionMap() {
        SparseArray<Map<String, SparseArray<List<String>>>> permissionMap = new SparseArray<Map<String, SparseArray<List<String>>>>();
        // query() reads the field that open() sets, so open() must come first; both branches below
        // close the database again.
        open();
        Cursor dCursor = query();
        // moveToFirst() is false for an empty table, so an empty table gives an empty map, not
        // null.
        if (dCursor != null && dCursor.moveToFirst()) {
            do {
                int userId = dCursor.getInt(dCursor.getColumnIndex(FingerprintDBHelper.USER_ID_COLUMN));
                String appName = dCursor.getString(dCursor.getColumnIndex(FingerprintDBHelper.APP_NAME_COLUMN));
                int fingerIndex = dCursor.getInt(dCursor.getColumnIndex(FingerprintDBHelper.FINGER_INDEX_COLUMN));
                String permission = dCursor.getString(dCursor.getColumnIndex(FingerprintDBHelper.PERMISSION_COLUMN));
                // A duplicate row makes this return null, but the map still holds the first copy,
                // and the return value is ignored here.
                makePermissionMap(permissionMap, userId, appName, fingerIndex, permission);
            } while (dCursor.moveToNext());
            dCursor.close();
            close();
        } else {
            FingerprintLog.da(TAG, "No Data on DataBase");
            if (dCursor != null) {
                dCursor.close();
            }
            close();
        }

        return permissionMap;
    }

    /**
     * Adds one record to the given map in place and returns that same map, or null if the map is
     * null or already holds this exact user, app, finger and permission. For example, with {0:
     * {"a": {2: ["p"]}}}, adding (0, "a", 2, "q") gives ["p","q"], and adding (0, "a", 2, "p")
     * returns null and changes nothing. The later put calls store the same objects again under the
     * same keys.
     */
    private SparseArray<Map<String, SparseArray<List<String>>>> makePermissionMap(
            SparseArray<Map<String, SparseArray<List<String>>>> permissionMap, int userId,
            String appName, int fingerIndex, String permission) {
        FingerprintLog.d(TAG, "makePermissionMap BEGIN");
        if (permissionMap == null) {
            FingerprintLog
                    .e(TAG, "makePermissionMap END : first parameter should not be null");
            return null;
        }

        Map<String, SparseArray<List<String>>> appNameMap = permissionMap.get(userId);
        // If a new userId, then create a new item
        if (appNameMap == null) {
            List<String> permissionList = new ArrayList<String>();
            permissionList.add(permission);
            SparseArray<List<String>> fingerIndexSparseArray = new SparseArray<List<String>>();
            fingerIndexSparseArray.put(fingerIndex, permissionList);
            appNameMap = new HashMap<String, SparseArray<List<String>>>();
            appNameMap.put(appName, fingerIndexSparseArray);
            permissionMap.put(userId, appNameMap);
        } else { // If a register new data from same user, then update exist
            // data
            SparseArray<List<String>> fingerIndexSparseArray = appNameMap.get(appName);
            // If a new appName, then create a new item
            if (fingerIndexSparseArray == null) {
                List<String> permissionList = new ArrayList<String>();
                permissionList.add(permission);
                fingerIndexSparseArray = new SparseArray<List<String>>();
                fingerIndexSparseArray.put(fingerIndex, permissionList);
                appNameMap.put(appName, fingerIndexSparseArray);
                permissionMap.put(userId, appNameMap);
            } else {
                List<String> permissionList = fingerIndexSparseArray.get(fingerIndex);
                // If a new fingerIndex, then create a new item
                if (permissionList == null) {
                    permissionList = new ArrayList<String>();
                    permissionList.add(permission);
                    fingerIndexSparseArray.put(fingerIndex, permissionList);
                    appNameMap.put(appName, fingerIndexSparseArray);
                    permissionMap.put(userId, appNameMap);
                } else {
                    if (permissionList.contains(permission)) {
                        FingerprintLog.d(TAG, "makePermissionMap END: duplicated");
                        return null;
                    } else {
                        permissionList.add(permission);
                        fingerIndexSparseArray.put(fingerIndex, permissionList);
                        appNameMap.put(appName, fingerIndexSparseArray);
                        permissionMap.put(userId, appNameMap);
                    }
                }
            }
        }

        FingerprintLog.d(TAG, "makePermissionMap END");
        return permissionMap;
    }

    public int insert(int userId, String appName, int fingerIndex, String permission) {
        FingerprintLog.d(TAG, "insert BEGIN");

        // Checked before the map is touched, so a rejected permission leaves both the map and the
        // table unchanged.
        if (permission == null || permission.length() == 0) {
            FingerprintLog.e(TAG, "insert END: INSERT_FAIL_PERMISSION_IS_NULL");
            return INSERT_FAIL_PERMISSION_IS_NULL;
        }

        // Check duplicate data
        SparseArray<Map<String, SparseArray<List<String>>>> permissionMap = makePermissionMap(
                mPermissionMapArray, userId, appName, fingerIndex, permission);
        // makePermissionMap has already added the row to mPermissionMapArray in place, so the
        // duplicate check and the add are one step; null here means nothing changed.
        if (permissionMap == null) {
            FingerprintLog.e(TAG, "insert END: INSERT_FAIL_DUPLECATED_DATA");
            return INSERT_FAIL_DUPLECATED_DATA;
        }

        // Insert
        mPermissionMapArray = permissionMap;
        if (DEBUG_DUMP_PERMISSION_MAP)
            dumpPermissionMap(mPermissionMapArray);

        // The table write happens later on the database thread, so INSERT_SUCCESS means only that
        // the map took the row.
        Message msg = Message.obtain();
        msg.what = INSERT_FINGERPRINT_DATA;
        msg.obj = new FingerprintData(userId, appName, fingerIndex, permission);
        mFingerprintDBThread.sendMessage(msg);

        FingerprintLog.d(TAG, "insert END");
        return INSERT_SUCCESS;
    }

    /**
     * Runs only on the handler thread; synchronized so a getPermissionMap call from dump() on
     * another thread cannot close the shared database while this statement runs.
     */
    private synchronized void insertLocked(int userId, String appName, int fingerIndex, String permission) {
        FingerprintLog.d(TAG, "insertLocked BEGIN");
        FingerprintLog.d(TAG, "Insert data : " + userId + ", " + appName + ", " + fingerIndex
                + ", " + permission);

        open();

        // VALUES assigns columns by position, so the four binds must follow the table's column
        // order after the first column, which gets NULL.
        String sql = "INSERT INTO fingerprint_table VALUES(NULL, ?, ?, ?, ?)";
        SQLiteStatement st = mFingerprintDB.compileStatement(sql);
        if (st != null) {
            st.bindLong(1, userId);
            st.bindString(2, appName);
            st.bindLong(3, fingerIndex);
            st.bindString(4, permission);
            st.executeInsert();
            st.close();
        }
        close();
        FingerprintLog.d(TAG, "insertLocked END");
    }

    /**
     * Returns a bit mask of every finger the user has under any app. For example, app a with
     * fingers 1 and 3 and app b with finger 3 gives (1<<1)|(1<<3) = 10. A finger whose permission
     * list is empty still counts. Java uses only the low five bits of an int shift count, so index
     * 33 sets the same bit as 1.
     */
    public int getEnrolledFingers(int requestedUserId) {
        int fingers = 0;

        if (mPermissionMapArray.size() <= 0) {
            return fingers;
        }

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray
                .get(requestedUserId);
        if (appNameMap == null) {
            return fingers;
        }

        Iterator<SparseArray<List<String>>> fingerIndexSparseArrayIterator = appNameMap
                .values().iterator();
        while (fingerIndexSparseArrayIterator.hasNext()) {
            SparseArray<List<String>> fingerIndexSparseArray = fingerIndexSparseArrayIterator
                    .next();
            for (int i = 0; i < fingerIndexSparseArray.size(); i++) {
                int fingerIndex = fingerIndexSparseArray.keyAt(i);
                fingers |= 1 << fingerIndex;
            }
        }

        return fingers;
    }

    /**
     * Returns one string per finger, "index:perm1,perm2", in ascending finger order because
     * SparseArray keeps its keys sorted. A null appName merges all of the user's apps finger by
     * finger without repeats: a {1:[p]} with b {1:[p,q], 2:[r]} gives ["1:p,q", "2:r"]. Permission
     * order inside a merged finger follows HashMap iteration.
     */
    public List<String> getEnrolledPermissions(int userId, String appName) {
        SparseArray<List<String>> fingerIndexSparseArray = new SparseArray<List<String>>();
        List<String> enrolledPermissions = null;

        if (mPermissionMapArray.size() <= 0) {
            return null;
        }

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap == null) {
            return null;
        }

        // the case of parameter "appName" is null
        if (appName == null) {
            Iterator<SparseArray<List<String>>> fingerIndexSparseArrayIterator = appNameMap
                    .values().iterator();
            while (fingerIndexSparseArrayIterator.hasNext()) {
                SparseArray<List<String>> oneSparseArray = fingerIndexSparseArrayIterator
                        .next();
                for (int i = 0; i < oneSparseArray.size(); i++) {
                    int fingerIndex = oneSparseArray.keyAt(i);
                    List<String> permissionList = oneSparseArray.get(fingerIndex);
                    if (permissionList == null) {
                        continue;
                    }

                    List<String> intermediatePermissionList = fingerIndexSparseArray
                            .get(fingerIndex);
                    if (intermediatePermissionList == null) {
                        intermediatePermissionList = new ArrayList<String>();
                        fingerIndexSparseArray.put(fingerIndex, intermediatePermissionList);
                    }

                    Iterator<String> permissionListIterator = permissionList.iterator();
                    while (permissionListIterator.hasNext()) {
                        String perm = permissionListIterator.next();
                        if (!intermediatePermissionList.contains(perm)) {
                            intermediatePermissionList.add(perm);
                        }
                    }
                }
            }
        } else {
            // With a named app, its own finger array is read directly, so nothing is merged.
            fingerIndexSparseArray = appNameMap.get(appName);
            if (fingerIndexSparseArray == null) {
                return null;
            }
        }

        enrolledPermissions = new ArrayList<String>();

        int fingerIndexSparseArraySize = fingerIndexSparseArray.size();
        for (int i = 0; i < fingerIndexSparseArraySize; i++) {
            int fingerIndex = fingerIndexSparseArray.keyAt(i);
            List<String> permissionList = fingerIndexSparseArray.get(fingerIndex);
            if (permissionList == null) {
                continue;
            }

            // The format of enrolledPermission is like following.
            // For one fingerIndex and permission list maps to one
            // enrolledPermission:
            // The separator of fingerIndex and permission
            // is ':'
            // The separator of permissions is ','
            // [fingerIndex1:permission1,permission2]
            // [fingerIndex2:permission1]
            // [...]
            StringBuffer sbPermissions = new StringBuffer(Integer.toString(fingerIndex)).append(':');
            int permissionListSize = permissionList.size();
            for (int j = 0; j < permissionListSize; j++) {
                sbPermissions.append(permissionList.get(j));
                // No comma after the last permission; a finger with an empty list still yields an
                // entry such as "1:".
                if (j < permissionListSize - 1) {
                    sbPermissions.append(',');
                }
            }
            enrolledPermissions.add(sbPermissions.toString());
        }

        for (String perm : enrolledPermissions) {
            FingerprintLog.d(TAG, "getEnrolledPermissions: " + perm);
        }
        return enrolledPermissions;
    }

    /**
     * Returns plain permission names for one finger, with no repeats. A null appName collects that
     * finger from every app of the user. The result is null instead of an empty list when nothing
     * is found.
     */
    public List<String> getEnrolledPermissions(int userId, String appName, int fingerIndex) {
        List<String> enrolledPermissions = null;
        List<String> permissionList = null;

        if (mPermissionMapArray.size() <= 0) {
            return enrolledPermissions;
        }

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap == null) {
            return enrolledPermissions;
        }

        enrolledPermissions = new ArrayList<String>();

        // the case of parameter "appName" is null
        if (appName == null) {
            Iterator<Map.Entry<String, SparseArray<List<String>>>> appNameIterator = appNameMap
                    .entrySet().iterator();
            while (appNameIterator.hasNext()) {
                Map.Entry<String, SparseArray<List<String>>> appNameEntry = appNameIterator
                        .next();
                SparseArray<List<String>> fingerIndexSparseArray = appNameEntry.getValue();
                permissionList = fingerIndexSparseArray.get(fingerIndex);
                if (permissionList == null) {
                    continue;
                }

                Iterator<String> permissionListIterator = permissionList.iterator();
                while (permissionListIterator.hasNext()) {
                    String perm = permissionListIterator.next();
                    if (!enrolledPermissions.contains(perm)) {
                        enrolledPermissions.add(perm);
                    }
                }
            }
        } else {
            SparseArray<List<String>> fingerIndexSparseArray = appNameMap.get(appName);
            if (fingerIndexSparseArray == null) {
                return null;
            }

            permissionList = fingerIndexSparseArray.get(fingerIndex);
            if (permissionList == null) {
                return null;
            }

            Iterator<String> permissionListIterator = permissionList.iterator();
            while (permissionListIterator.hasNext()) {
                String perm = permissionListIterator.next();
                if (!enrolledPermissions.contains(perm)) {
                    enrolledPermissions.add(perm);
                }
            }
        }

        if (enrolledPermissions.size() == 0) {
            enrolledPermissions = null;
        }

        return enrolledPermissions;
    }

    /**
     * A null appName or permissionName matches anything. Both null is true whenever the user has
     * an entry. An app with a null permission is true when the app key exists, even with no
     * fingers. Otherwise the permission must sit in some finger's list.
     */
    public boolean isEnrolledPermission(int userId, String appName, String permissionName) {
        boolean ret = false;
        List<String> permissionList = null;
        SparseArray<List<String>> fingerIndexSparseArray;

        if (mPermissionMapArray.size() <= 0) {
            return ret;
        }

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap == null) {
            return ret;
        }

        if (appName == null) {
            if (permissionName == null) {
                ret = true;
            } else {
                Iterator<SparseArray<List<String>>> fingerIndexSparseArrayIterator = appNameMap
                        .values().iterator();
                while (fingerIndexSparseArrayIterator.hasNext()) {
                    fingerIndexSparseArray = fingerIndexSparseArrayIterator.next();
                    for (int i = 0; i < fingerIndexSparseArray.size(); i++) {
                        int fingerIndex = fingerIndexSparseArray.keyAt(i);
                        permissionList = fingerIndexSparseArray.get(fingerIndex);
                        if (permissionList != null && permissionList.contains(permissionName)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            if (permissionName == null) {
                if (appNameMap.containsKey(appName)) {
                    ret = true;
                }
            } else {
                if (appNameMap.containsKey(appName)) {
                    fingerIndexSparseArray = appNameMap.get(appName);
                    if (fingerIndexSparseArray != null) {
                        for (int i = 0; i < fingerIndexSparseArray.size(); i++) {
                            int fingerIndex = fingerIndexSparseArray.keyAt(i);
                            permissionList = fingerIndexSparseArray.get(fingerIndex);
                            if (permissionList != null && permissionList.contains(permissionName)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * True if the finger key exists under any app of the user, even when its permission list is
     * empty.
     */
    @Deprecated
    public boolean isEnrolledFinger(int userId, int fingerIndex) {
        boolean ret = false;

        if (mPermissionMapArray.size() <= 0) {
            return ret;
        }

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap == null) {
            return ret;
        }

        Iterator<SparseArray<List<String>>> fingerIndexSparseArrayIterator = appNameMap
                .values().iterator();
        while (fingerIndexSparseArrayIterator.hasNext()) {
            SparseArray<List<String>> fingerIndexSparseArray = fingerIndexSparseArrayIterator
                    .next();
            if (fingerIndexSparseArray.get(fingerIndex) != null) {
                return true;
            }
        }

        return ret;
    }

    public boolean isEnrolledFinger(int userId, String appName, int fingerIndex) {
        boolean ret = false;

        if (mPermissionMapArray.size() <= 0) {
            return ret;
        }

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap == null) {
            return ret;
        }

        // HashMap.get accepts a null appName, which matches only an app stored under a null key.
        SparseArray<List<String>> fingerIndexSparseArray = appNameMap.get(appName);
        if (fingerIndexSparseArray == null) {
            return ret;
        }

        if (fingerIndexSparseArray.get(fingerIndex) != null) {
            return true;
        }

        return ret;
    }

    /**
     * True whenever the user key exists, even if its app map has been emptied by
     * removeAllEnrolledFingers(String).
     */
    public boolean isEnrolledUserId(int userId) {
        boolean ret = false;

        if (mPermissionMapArray.size() <= 0) {
            return ret;
        }

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap != null) {
            ret = true;
        }

        return ret;
    }

    /**
     * Splits the string with ValueUtils into a user id and an app name, and requires an entry
     * under that exact name; an entry for another app of the same user gives false.
     */
    public boolean isEnrolledUserId(String stringUserId) {
        boolean ret = false;

        if (mPermissionMapArray.size() <= 0) {
            FingerprintLog.d(TAG, "isEnrolledUserId: size < 0");
            return ret;
        }

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(
                ValueUtils.getIntUserId(stringUserId));
        if (appNameMap == null || appNameMap.get(ValueUtils.getOwnName(stringUserId)) == null) {
            FingerprintLog.d(TAG, "isEnrolledUserId: null");
            return ret;
        }

        ret = true;
        return ret;
    }

    /**
     * Removes the permission from every finger of the named app. Fingers keep their keys even when
     * their lists become empty, so getEnrolledFingers still reports them afterwards.
     */
    public int removeEnrolledPermissions(int userId, String appName, String permissionName) {
        FingerprintLog.d(TAG, "removeEnrolledPermissions BEGIN");

        if (appName == null || permissionName == null)
            return REMOVE_FAIL_NO_SUCH_DATA;
        if (mPermissionMapArray == null)
            return REMOVE_FAIL_NO_SUCH_DATA;

        if (!isEnrolledPermission(userId, appName, permissionName)) {
            FingerprintLog.e(TAG, "REMOVE_FAIL_NO_SUCH_DATA");
            return REMOVE_FAIL_NO_SUCH_DATA;
        }
        List<String> permissionList = null;

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap == null) {
            return REMOVE_FAIL_USERID_DATA_EMPTY;
        }

        SparseArray<List<String>> fingerIndexSparseArray = appNameMap.get(appName);
        if (fingerIndexSparseArray == null) {
            return REMOVE_FAIL_NO_SUCH_DATA;
        }

        for (int i = 0; i < fingerIndexSparseArray.size(); i++) {
            int fingerIndex = fingerIndexSparseArray.keyAt(i);
            permissionList = fingerIndexSparseArray.get(fingerIndex);
            if (permissionList == null) {
                continue;
            }

            Iterator<String> permissionListIterator = permissionList.iterator();
            while (permissionListIterator.hasNext()) {
                // makePermissionMap never stores a permission twice in one list, so one remove per
                // finger is enough. The break stops the iterator after the list has changed, since
                // using it again would throw ConcurrentModificationException.
                if (permissionListIterator.next().equals(permissionName)) {
                    permissionList.remove(permissionName);
                    break;
                }
            }

        }
        if (DEBUG_DUMP_PERMISSION_MAP)
            dumpPermissionMap(mPermissionMapArray);

        Message msg = Message.obtain();
        msg.what = REMOVE_ENROLLED_PERMISSIONS;
        // The finger index is unused here, because the writer deletes by user, app and permission
        // across all fingers.
        msg.obj = new FingerprintData(userId, appName, -1, permissionName);
        mFingerprintDBThread.sendMessage(msg);

        FingerprintLog.d(TAG, "removeEnrolledPermissions END");

        return REMOVE_SUCCESS;

    }

    private synchronized void removeEnrolledPermissionsLocked(int userId, String appName, String permissionName) {
        FingerprintLog.d(TAG, "removeEnrolledPermissionsLocked BEGIN");
        open();

        // The column names in the WHERE clause must match the table's columns.
        String sql = "DELETE FROM fingerprint_table WHERE USER_ID=? AND APP_NAME=? AND PERMISSION=?";
        SQLiteStatement st = mFingerprintDB.compileStatement(sql);
        if (st != null) {
            st.bindLong(1, userId);
            st.bindString(2, appName);
            st.bindString(3, permissionName);
            st.executeUpdateDelete();
            st.close();
        }
        close();
        FingerprintLog.d(TAG, "removeEnrolledPermissionsLocked END");
    }

    /**
     * Removes one permission from one finger of one app, leaving the finger key in place even if
     * its list becomes empty.
     */
    public int removeEnrolledPermission(int userId, String appName, String permissionName,
                                        int fingerIndex) {
        FingerprintLog.d(TAG, "removeEnrolledPermission BEGIN");

        if (appName == null || permissionName == null) {
            FingerprintLog.e(TAG, "removeEnrolledPermission END: appName, permissionName REMOVE_FAIL_NO_SUCH_DATA");
            return REMOVE_FAIL_NO_SUCH_DATA;
        }

        // This checks the finger across all apps and the permission on any finger of the app; only
        // the remove below confirms the exact app, finger and permission combination.
        if (!isEnrolledFinger(userId, fingerIndex)) {
            FingerprintLog.e(TAG, "removeEnrolledPermission END: isEnrolledFinger REMOVE_FAIL_NO_SUCH_DATA");
            return REMOVE_FAIL_NO_SUCH_DATA;
        }

        if (!isEnrolledPermission(userId, appName, permissionName)) {
            FingerprintLog.e(TAG, "removeEnrolledPermission END: isEnrolledPermission REMOVE_FAIL_NO_SUCH_DATA");
            return REMOVE_FAIL_NO_SUCH_DATA;
        }

        List<String> permissionList = null;

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap == null) {
            FingerprintLog.e(TAG, "removeEnrolledPermission END: appNameMap REMOVE_FAIL_NO_SUCH_DATA");
            return REMOVE_FAIL_USERID_DATA_EMPTY;
        }

        SparseArray<List<String>> fingerIndexSparseArray = appNameMap.get(appName);
        if (fingerIndexSparseArray == null)
            return REMOVE_FAIL_NO_SUCH_DATA;

        permissionList = fingerIndexSparseArray.get(fingerIndex);
        if (permissionList == null) {
            return REMOVE_FAIL_NO_SUCH_DATA;
        }
        // List.remove returns false if the permission is not in this finger's list, so nothing is
        // posted in that case.
        if (!permissionList.remove(permissionName)) {
            return REMOVE_FAIL_NO_SUCH_DATA;
        }
        if (DEBUG_DUMP_PERMISSION_MAP)
            dumpPermissionMap(mPermissionMapArray);

        Message msg = Message.obtain();
        msg.what = REMOVE_ENROLLED_PERMISSION;
        msg.obj = new FingerprintData(userId, appName, fingerIndex, permissionName);
        mFingerprintDBThread.sendMessage(msg);

        FingerprintLog.d(TAG, "removeEnrolledPermission END");
        return REMOVE_SUCCESS;
    }

    private synchronized void removeEnrolledPermissionLocked(int userId, String appName, String permissionName, int fingerIndex) {
        FingerprintLog.d(TAG, "removeEnrolledPermissionLocked BEGIN");
        open();

        String sql = "DELETE FROM fingerprint_table WHERE USER_ID=? AND APP_NAME=? AND FINGER_INDEX=? AND PERMISSION=?";
        SQLiteStatement st = mFingerprintDB.compileStatement(sql);
        if (st != null) {
            st.bindLong(1, userId);
            st.bindString(2, appName);
            st.bindLong(3, fingerIndex);
            st.bindString(4, permissionName);
            st.executeUpdateDelete();
            st.close();
        }
        close();
        FingerprintLog.d(TAG, "removeEnrolledPermissionLocked END");
    }

    /**
     * If the name ValueUtils takes from the string is empty, the finger is removed from every app
     * of the user; otherwise only from that app. Unlike the permission removals, this deletes the
     * finger key itself, so the finger leaves getEnrolledFingers too.
     */
    public int removeEnrolledFinger(String stringUserId, int fingerIndex) {
        FingerprintLog.d(TAG, "removeEnrolledFinger BEGIN");
        int userId = ValueUtils.getIntUserId(stringUserId);
        String appName = ValueUtils.getOwnName(stringUserId);

        Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
        if (appNameMap == null) {
            FingerprintLog.e(TAG, "removeEnrolledFinger END: appNameMap REMOVE_FAIL_USERID_DATA_EMPTY");
            return REMOVE_FAIL_USERID_DATA_EMPTY;
        }

        SparseArray<List<String>> fingerIndexSparseArray = null;
        if (TextUtils.isEmpty(appName)) {
            boolean found = false;
            for (SparseArray<List<String>> one : appNameMap.values()) {
                if (one.get(fingerIndex) != null) {
                    one.remove(fingerIndex);
                    found = true;
                }
            }
            // Succeeds if at least one app had the finger.
            if (!found) {
                FingerprintLog.d(TAG, "removeEnrolledFinger END: fingerIndexSparseArray REMOVE_FAIL_NO_SUCH_DATA");
                return REMOVE_FAIL_NO_SUCH_DATA;
            }
        } else {
            fingerIndexSparseArray = appNameMap.get(appName);
            if (fingerIndexSparseArray == null || fingerIndexSparseArray.get(fingerIndex) == null) {
                FingerprintLog.e(TAG, "removeEnrolledFinger END: fingerIndexSparseArray REMOVE_FAIL_NO_SUCH_DATA");
                return REMOVE_FAIL_NO_SUCH_DATA;
            } else {
                fingerIndexSparseArray.remove(fingerIndex);
            }
        }

        if (DEBUG_DUMP_PERMISSION_MAP)
            dumpPermissionMap(mPermissionMapArray);

        Message msg = Message.obtain();
        msg.what = REMOVE_ENROLLED_FINGER;
        // appName may be null or empty here; the writer uses the same TextUtils.isEmpty test to
        // choose the user-wide DELETE, so the map and the table change the same rows.
        msg.obj = new FingerprintData(userId, appName, fingerIndex, null);
        mFingerprintDBThread.sendMessage(msg);

        FingerprintLog.d(TAG, "removeEnrolledFinger END");
        return REMOVE_SUCCESS;

    }

    /**
     * Must decide the app-name case exactly as removeEnrolledFinger did, or the table would lose
     * more or fewer rows than the map.
     */
    private synchronized void removeEnrolledFingerLocked(int userId, String appName, int fingerIndex) {
        FingerprintLog.d(TAG, "removeEnrolledFingerLocked BEGIN");
        open();

        if (TextUtils.isEmpty(appName)) {
            String sql = "DELETE FROM fingerprint_table WHERE USER_ID=? AND FINGER_INDEX=?";
            SQLiteStatement st = mFingerprintDB.compileStatement(sql);
            if (st != null) {
                st.bindLong(1, userId);
                st.bindLong(2, fingerIndex);
                st.executeUpdateDelete();
                st.close();
            }
        } else {
            String sql = "DELETE FROM fingerprint_table WHERE USER_ID=? AND APP_NAME=? AND FINGER_INDEX=?";
            SQLiteStatement st = mFingerprintDB.compileStatement(sql);
            if (st != null) {
                st.bindLong(1, userId);
                st.bindString(2, appName);
                st.bindLong(3, fingerIndex);
                st.executeUpdateDelete();
                st.close();
            }
        }

        close();
        FingerprintLog.d(TAG, "removeEnrolledFingerLocked END");
    }

    /**
     * Drops the user's whole entry, all apps included, from the map.
     */
    public int removeAllEnrolledFingers(int userId) {
        FingerprintLog.d(TAG, "removeAllEnrolledFingers i BEGIN");

        if (!isEnrolledUserId(userId)) {
            FingerprintLog.e(TAG, "removeAllEnrolledFingers i END: REMOVE_FAIL_USERID_DATA_EMPTY");
            return REMOVE_FAIL_USERID_DATA_EMPTY;
        }

        mPermissionMapArray.remove(userId);

        if (DEBUG_DUMP_PERMISSION_MAP)
            dumpPermissionMap(mPermissionMapArray);

        Message msg = Message.obtain();
        msg.what = REMOVE_ALL_ENROLLED_FINGER;
        // A null app name makes the writer leave out the APP_NAME clause, so every row of the user
        // is deleted.
        msg.obj = new FingerprintData(userId, null, -1, null);
        mFingerprintDBThread.sendMessage(msg);

        FingerprintLog.d(TAG, "removeAllEnrolledFingers i END");

        return REMOVE_SUCCESS;
    }

    /**
     * An empty own name is passed on to the int version and clears the whole user. Otherwise only
     * that app's entry is removed, and the user key stays even if no apps remain.
     */
    public int removeAllEnrolledFingers(String stringUserId) {
        FingerprintLog.d(TAG, "removeAllEnrolledFingers s BEGIN");

        int userId = ValueUtils.getIntUserId(stringUserId);
        String appName = ValueUtils.getOwnName(stringUserId);
        int ret_val = REMOVE_FAIL_USERID_DATA_EMPTY;

        if (TextUtils.isEmpty(appName)) {
            FingerprintLog.d(TAG, "removeAllEnrolledFingers s END");
            ret_val = removeAllEnrolledFingers(userId);
        } else {
            if (!isEnrolledUserId(stringUserId)) {
                FingerprintLog.e(TAG, "removeAllEnrolledFingers s END: REMOVE_FAIL_USERID_DATA_EMPTY");
                ret_val = REMOVE_FAIL_USERID_DATA_EMPTY;
            } else {
                Map<String, SparseArray<List<String>>> appNameMap = mPermissionMapArray.get(userId);
                if (appNameMap != null) {
                    appNameMap.remove(appName);
                }

                if (DEBUG_DUMP_PERMISSION_MAP)
                    dumpPermissionMap(mPermissionMapArray);

                Message msg = Message.obtain();
                msg.what = REMOVE_ALL_ENROLLED_FINGER;
                // The app name is not empty on this path, so the writer adds the APP_NAME clause
                // and deletes only this app's rows.
                msg.obj = new FingerprintData(userId, appName, -1, null);
                mFingerprintDBThread.sendMessage(msg);

                FingerprintLog.d(TAG, "removeAllEnrolledFingers s END");
                ret_val = REMOVE_SUCCESS;
            }
        }

        return ret_val;
    }

    /**
     * The SQL and its binds both depend on appName being null; the second placeholder exists only
     * when the clause was added, so both checks must stay in step.
     */
    private synchronized void removeAllEnrolledFingersLocked(int userId, String appName) {
        FingerprintLog.d(TAG, "removeAllEnrolledFingersLocked BEGIN");
        open();

        String sql = "DELETE FROM fingerprint_table WHERE USER_ID=?";
        if (appName != null) {
            sql += " AND APP_NAME=?";
        }
        SQLiteStatement st = mFingerprintDB.compileStatement(sql);
        if (st != null) {
            st.bindLong(1, userId);
            if (appName != null) {
                st.bindString(2, appName);
            }
            st.executeUpdateDelete();
            st.close();
        }
        close();
        FingerprintLog.d(TAG, "removeAllEnrolledFingersLocked END");
    }
}
