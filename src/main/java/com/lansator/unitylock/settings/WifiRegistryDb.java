/*
 * Stores registered Wi-Fi entries in one SQLite table, registered_wifi, through a SQLiteOpenHelper
 * that creates the schema and rebuilds it when the version changes. Callers construct the wrapper,
 * call open() to get a writable database, then query, insert, upsert or delete, and finally call
 * close(). Every data method except upsert uses the database field without checking it, so each
 * must follow open().
 */
package com.lansator.unitylock.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiRegistryDb {
    static String databaseName = "wifi_reg_app_lock_db";
    /**
     * Raising this makes the helper run onUpgrade, which rebuilds the table and copies over the
     * shared columns.
     */
    static int databaseVersion = 1;
    static SQLiteDatabase.CursorFactory cursorFactory = null;

    protected SQLiteDatabase database;
    protected WifiDbHelper helper;

    /**
     * Custom database helper
     *
     */
    private static class WifiDbHelper extends SQLiteOpenHelper {

        public WifiDbHelper(Context context) {
            super(context, databaseName, cursorFactory, databaseVersion);
        }

        /**
         * LIMIT 1 keeps the read small, and the cursor reports column names even when the table
         * has no rows. Returns null only if no cursor comes back.
         */
        private static List<String> queryColumnNames(SQLiteDatabase database, String tableName) {
            Cursor cursor = null;
            List<String> columnNames = null;
            try {
                cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
                if (cursor != null) {
                    columnNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return columnNames;
        }

        /**
         * For [ssid, nickname] and "," this gives "ssid,nickname".
         */
        private static String joinColumns(List<String> columns, String delimiter) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, n = columns.size(); i < n; i++) {
                if (i != 0) sb.append(delimiter);
                sb.append(columns.get(i));
            }
            return sb.toString();
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // This also runs inside the transaction opened by onUpgrade; Android allows nesting,
            // and the outer transaction decides whether the new table is kept.
            database.beginTransaction();
            try {
                database.execSQL("CREATE TABLE registered_wifi " +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "ssid TEXT NOT NULL," +
                        "mac_address TEXT NOT NULL," +
                        "nickname TEXT," +
                        "valid INTEGER," +
                        "unlock_type INTEGER," +
                        "ringer_type INTEGER" +
                        ");"
                 );

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.beginTransaction();
            try {
                // Retrieve all columns before upgrading to (current) newVersion.
                List<String> columns = queryColumnNames(database, "registered_wifi");

                String tempTable = "temp_registered_wifi";
                // Renaming keeps the old rows aside while onCreate builds the new table under the
                // original name.
                database.execSQL("ALTER TABLE registered_wifi RENAME TO " + tempTable);

                onCreate(database);

                // Only include the old columns that exist in the new table
                columns.retainAll(queryColumnNames(database, "registered_wifi"));
                // Don't copy the ID column over
                columns.remove(0);

                String columnsString = joinColumns(columns, ",");
                // Produces INSERT INTO registered_wifi (cols) SELECT cols from
                // temp_registered_wifi, copying only columns present in both versions.
                database.execSQL(String.format(
                        "INSERT INTO %s (%s) SELECT %s from temp_%s", "registered_wifi", columnsString, columnsString, "registered_wifi"));
                database.execSQL("DROP TABLE temp_registered_wifi");
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

    }

    /**
     * Constructor.
     *
     * @param context the context
     */
    public WifiRegistryDb(Context context) {
        helper = new WifiDbHelper(context);
    }

    public void close() {
        helper.close();
    }

    /**
     * Returns true when at least one row matched the id and was removed.
     */
    public boolean deleteById(int id) {
        return database.delete("registered_wifi", "_id=" + id, null) > 0;
    }

    /**
     * Returns all rows ordered by _id; the cursor is left open and the caller must close it.
     */
    public Cursor queryAll() {
        Cursor cursor = null;
        database.beginTransaction();
        try {
            cursor = database.query(
                "registered_wifi",
                null,
                null,
                null, null, null,
                "_id asc"
            );
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return cursor;
    }

    /**
     * getWritableDatabase may create or upgrade the database; returning this allows construction
     * and open() in one expression.
     */
    public WifiRegistryDb open() {
        database = helper.getWritableDatabase();
        return this;
    }

    public void insert(String ssid, String macAddress, String nickname, int valid, int unlock_type, int ringer_type) {
        ContentValues args = new ContentValues();
        args.put("ssid", ssid);
        args.put("mac_address", macAddress);
        args.put("nickname", nickname);
        args.put("valid", valid);
        args.put("unlock_type", unlock_type);
        args.put("ringer_type", ringer_type);

        // insertOrThrow raises SQLException on failure, for example when ssid or macAddress is
        // null, since those columns are NOT NULL.
        database.insertOrThrow("registered_wifi", null, args);
    }

     /**
      * Synchronized on this instance, and does nothing when the database is not open. A row with
      * the given id is updated; otherwise a new row is inserted, and its id comes from
      * AUTOINCREMENT, not from the id argument.
      */
     public synchronized void upsert(int id, String ssid, String macAddress, String nickname, int valid, int unlock_type, int ringer_type) {
        ContentValues args = new ContentValues();
        args.put("ssid", ssid);
        args.put("mac_address", macAddress);
        args.put("nickname", nickname);
        args.put("valid", valid);
        args.put("unlock_type", unlock_type);
        args.put("ringer_type", ringer_type);

        if (database != null && database.isOpen() == true) {
            Cursor c = null;
            try {
                final String idStr = String.valueOf(id);
                c = database.query("registered_wifi", null, "_id = ?", new String[]{idStr}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    // 見つかったときは update
                    database.update("registered_wifi", args, "_id = ?", new String[]{idStr});
                } else {
                    // 見つからないときは insert
                    database.insert("registered_wifi", null, args);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}
