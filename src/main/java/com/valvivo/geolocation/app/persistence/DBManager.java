/*
 * Stores users, homes and the links between them in a local SQLite database through one shared
 * connection. userInfo holds one row per account with its tokens and sync timestamps, and homeInfo
 * holds home position, radius and presence flags. userDev pairs accounts with home ids, so one
 * home can belong to several accounts. Inserts replace conflicting rows, and removing a home for
 * one account deletes the home row only once no link to it remains. The read methods build ordered
 * maps or lists, and on an exception they log it and return whatever was read before it.
 */
package com.valvivo.geolocation.app.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.model.Home;
import com.valvivo.geolocation.app.model.User;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class DBManager {
    private static final String TAG = "DBManager";
    private DBHelper helper;
    private SQLiteDatabase database;
    /**
     * Created on the first getInstance call; the context passed then is the only one used, and
     * later calls ignore theirs.
     */
    private static DBManager manager;

    private DBManager(Context context) {
        helper = new DBHelper(context);
        // The writable database is opened once here and kept for the life of the singleton; every
        // method below shares this handle.
        database = helper.getWritableDatabase();
    }

    public static DBManager getInstance(Context context) {
        if (manager == null) {
            manager = new DBManager(context);
        }
        return manager;
    }

    public void insertHomeData(ContentValues homeDataToInsert, String account) {
        // With CONFLICT_REPLACE, a row that clashes with an existing key replaces the old row. The
        // result is the new row id, or -1 on error.
        long result = database.insertWithOnConflict("homeInfo",
                null, homeDataToInsert, SQLiteDatabase.CONFLICT_REPLACE);
        SysLog.show(TAG, "DB INSERT HOME RESULT: " + result);
        ContentValues userValuesToInsert = new ContentValues();
        userValuesToInsert.put("account", account);
        // The id must have been put into the values as a String, or this cast throws
        // ClassCastException. A key clash with an existing link replaces it instead of failing.
        userValuesToInsert.put("id", (String) homeDataToInsert.get("id"));
        SysLog.show(TAG, "ON INSERT HOME: " + homeDataToInsert.get("id"));
        long user_home = database.insertWithOnConflict("userDev",
                null, userValuesToInsert, SQLiteDatabase.CONFLICT_REPLACE);
        SysLog.show(TAG, "DB INSERT USER-HOME RESULT: " + user_home);
    }

    public void insertUserData(ContentValues userDataToInsert) {
        long result = database.insertWithOnConflict("userInfo",
                null, userDataToInsert, SQLiteDatabase.CONFLICT_REPLACE);
        SysLog.show(TAG, "DB INSERT USER RESULT: " + result);
    }

    public int updateHomeData(ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed, which is zero when selection matches nothing.
        int result = database.updateWithOnConflict("homeInfo",
                values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
        SysLog.show(TAG, "DB UPDATE HOME DATA RESULT: " + result);
        return result;
    }

    public int updateUserData(ContentValues values, String selection, String[] selectionArgs) {
        int result = database.updateWithOnConflict("userInfo", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
        SysLog.show(TAG, "DB UPDATE RESULT: " + result);
        return result;
    }

    /**
     * Example: home h1 is linked to accounts a and b. Removing h1 for a deletes only a's link; the
     * query still finds b's link, so the homeInfo row stays. A later removal for b finds no link
     * and deletes the home. An empty list does nothing.
     */
    public void removeHomeData(LinkedList<String> ids, String user) {
        for (ListIterator<String> it = ids.listIterator(); it.hasNext();) {
            String id = it.next();
            // String.valueOf turns a null id or user into the text "null", which is then matched
            // literally.
            int user_home = database.delete("userDev", "id=? AND account=?",
                    new String[]{String.valueOf(id), String.valueOf(user)});
            SysLog.show(TAG, "DB DELETE USER-HOME RESULT: " + user_home);
            String[] projection = {"account"};
            String selection = "id=?";
            Cursor c = database.query("userDev", projection, selection, new String[]{String.valueOf(id)}, null, null, null);
            // Remove the home itself once no user references it anymore
            if (!c.moveToNext()) {
                int home_result = database.delete("homeInfo", "id=?", new String[]{String.valueOf(id)});
                SysLog.show(TAG, "DB DELETE HOME RESULT: " + home_result);
            }
            c.close();
        }
    }

    public void deleteUserData(String account) {
        // Only the userInfo row is deleted; this account's userDev links and its homes are left
        // untouched here.
        int userResult = database.delete("userInfo",
                "account=?", new String[]{String.valueOf(account)});
        SysLog.show(TAG, "DB DELETE USER RESULT: " + userResult);
    }

    public void clear() {
        // A null where clause deletes every row, and each call returns the count removed.
        int userHomeResult = database.delete("userDev", null, null);
        SysLog.show(TAG, "DB USER-HOME CLEAR DONE: " + userHomeResult);
        int userResult = database.delete("userInfo", null, null);
        SysLog.show(TAG, "DB USER CLEAR DONE: " + userResult);
        int homeResult = database.delete("homeInfo", null, null);
        SysLog.show(TAG, "DB HOME CLEAR DONE: " + homeResult);
    }

    /**
     * The cursor is returned open; the caller owns it and must close it.
     */
    public Cursor queryHomeData(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor homeResult = database.query("homeInfo",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        return homeResult;
    }

    /**
     * Keyed by account in cursor order, so a repeated account keeps the last row read. On any
     * exception the map holds the users read so far and is still returned, because the return in
     * finally ends the method normally.
     */
    public LinkedHashMap<String, User> getUsers() {
        LinkedHashMap<String, User> users = new LinkedHashMap<>();
        try {
            String[] projection = {"account", "token", "refreshToken", "lastHomeSyncTimestamp", "lastManualGeolocationTimestamp"};
            Cursor c = database.query("userInfo", projection, null, null, null, null, null);
            while (c.moveToNext()) {
                String account = c.getString(c.getColumnIndexOrThrow("account"));
                SysLog.show(TAG, "FOUND ACCOUNT " + account);
                String token = c.getString(c.getColumnIndexOrThrow("token"));
                String refreshToken = c.getString(c.getColumnIndexOrThrow("refreshToken"));
                long lastHomeInfoSync = c.getLong(c.getColumnIndexOrThrow("lastHomeSyncTimestamp"));
                long lastManualGeolocationSync = c.getLong(c.getColumnIndexOrThrow("lastManualGeolocationTimestamp"));
                User user = new User(account, token, refreshToken, lastHomeInfoSync, lastManualGeolocationSync);
                users.put(account, user);
            }
            c.close();
        } catch (Exception e) {
            SysLog.show("DBManager", "EXCEPTION: " + e);
        } finally {
            return users;
        }
    }
    /**
     * Same pattern as getUsers, but a list keeps repeated accounts and holds only the names.
     */
    public LinkedList<String> getAccounts() {
        LinkedList<String> accounts = new LinkedList<>();
        try {
            String[] projection = {"account"};
            Cursor c = database.query("userInfo", projection, null, null, null, null, null);
            while (c.moveToNext()) {
                String account = c.getString(c.getColumnIndexOrThrow("account"));
                accounts.add(account);
            }
            c.close();
        } catch (Exception e) {
            SysLog.show("DBManager", "EXCEPTION: " + e);
        } finally {
            return accounts;
        }
    }

    public LinkedHashMap<String, Home> getHomes(String account) {
        LinkedHashMap<String, Home> homes = new LinkedHashMap<>();
        Cursor c = null;
        try {
            // Both joined tables have an id column. The join requires them to be equal, so
            // whichever column getColumnIndexOrThrow picks gives the same value.
            String query = "SELECT * FROM userDev userHome INNER " +
                    "JOIN homeInfo home ON userHome.id=home.id " +
                    "WHERE account=?";
            c = database.rawQuery(query, new String[]{String.valueOf(account)});
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndexOrThrow("id"));
                double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                float radius = c.getFloat(c.getColumnIndexOrThrow("radius"));
                // Presence flags are stored as text: "1" becomes true and any other text false. A
                // null column makes equals throw, the catch ends the loop, and only the homes read
                // before that row are returned.
                boolean presence = c.getString(c.getColumnIndexOrThrow("presence")).equals("1");
                boolean geofencePresence = c.getString(c.getColumnIndexOrThrow("geofencePresence")).equals("1");
                Home home = new Home(id, longitude, latitude, radius, presence, geofencePresence);
                homes.put(id, home);
                SysLog.show(TAG, "Presence = " + c.getString(c.getColumnIndexOrThrow("presence")));
                SysLog.show(TAG, "Geofence Presence = " + c.getString(c.getColumnIndexOrThrow("geofencePresence")));
            }
        } catch (Exception e) {
            SysLog.show("DBManager", "EXCEPTION: " + e);
        } finally {
            if (c != null) c.close();
            return homes;
        }
    }

}
