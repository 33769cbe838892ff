/*
 * Keeps registered Wi-Fi networks (SSID, MAC address, nickname, a valid flag, unlock type and
 * ringer type) in one SQLite table, registered_wifi, created and upgraded by the nested helper.
 * deleteById, queryAll and insert use the database field, which only open() sets, so open() must
 * come first; close() releases the helper. save() updates the row with a given id or inserts a new
 * one.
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

public class WifiLockDatabase {

	static int databaseVersion = 1;
	static SQLiteDatabase.CursorFactory cursorFactory = null;
	static String databaseName = "wifi_reg_screen_lock_db";
	
	protected DatabaseHelper helper;
	protected SQLiteDatabase database;
	
	
    private static class DatabaseHelper extends SQLiteOpenHelper {
    
        public DatabaseHelper(Context context) {
            super(context, databaseName, cursorFactory, databaseVersion);
        }
        
        /**
         * Returns the table's column names in schema order, read from a one-row query; returns
         * null only if rawQuery gives no cursor.
         */
        private static List<String> getTableColumns(SQLiteDatabase db, String tableName) {
            Cursor cursor = null;
            List<String> columns = null;
            try{
                cursor = db.rawQuery("SELECT * FROM "+tableName+" LIMIT 1", null);
                if (null != cursor) {
                    columns = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
                }
            }
            finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            return columns;
        }
        /**
         * Joins without a trailing separator, e.g. ["ssid","nickname"] with "," gives
         * "ssid,nickname"; an empty list gives "".
         */
        private static String join(List<String> list, String separator) {
            StringBuilder sb = new StringBuilder();
            int size = list.size();
            for (int i=0; i<size; i++) {
                if (i != 0) {
                    sb.append(separator);
                }
                sb.append(list.get(i));
            }
            return sb.toString();
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // When called from onUpgrade this transaction nests inside the upgrade's transaction,
            // so a failure rolls back the whole upgrade.
            db.beginTransaction();
            try{
                db.execSQL(
                    "CREATE TABLE registered_wifi (" 
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
                    + "ssid TEXT NOT NULL," 
                    + "mac_address TEXT NOT NULL," 
                    + "nickname TEXT," 
                    + "valid INTEGER," 
                    + "unlock_type INTEGER," 
                    + "ringer_type INTEGER" 
                    + ");");
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.beginTransaction();
            try{
                // Columns must be read before the rename, while the old table still has this name.
                List<String> columns = getTableColumns(db, "registered_wifi");
                db.execSQL("ALTER TABLE registered_wifi RENAME TO temp_registered_wifi");
                onCreate(db);
                // Keeps only columns present in both the old and new schema, in the old order, so
                // the copy never names a missing column.
                columns.retainAll(getTableColumns(db, "registered_wifi"));
                // Drops the first shared column, which is _id in the schema onCreate builds, so
                // copied rows receive fresh AUTOINCREMENT ids.
                columns.remove(0);
                String cols = join(columns, ",");
                // With columns ssid and nickname this runs INSERT INTO registered_wifi
                // (ssid,nickname) SELECT ssid,nickname from temp_registered_wifi.
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "registered_wifi", cols, cols, "registered_wifi"));
                db.execSQL("DROP TABLE temp_registered_wifi");
                // Rename, recreate, copy and drop commit together only here; an exception before
                // this line rolls all of them back.
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
    }
    
    public WifiLockDatabase( Context context ) {
        helper = new DatabaseHelper(context);
    }
    
    public void close() {
        helper.close();
    }
    
    public boolean deleteById(int id) {
        // True only when at least one row matched the id.
        return database.delete("registered_wifi", "_id="+id, null) > 0;
    }
    
    public Cursor queryAll() {
        Cursor c;
        
        database.beginTransaction();
        try{  
            // Every row ordered by id; the caller owns the returned cursor and must close it.
            c = database.query("registered_wifi", null, null, null, null, null, "_id asc");
        
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        
        return c;
    }
    
    public WifiLockDatabase open() {
        // The first call can run onCreate or onUpgrade through the helper.
        database = helper.getWritableDatabase();
        return this;
    }
    
    public void insert(String ssid, String macAddress, String nickname, int valid, int unlockType, int ringerType) {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("mac_address", macAddress);
        values.put("nickname", nickname);
        values.put("valid", valid);
        values.put("unlock_type", unlockType);
        values.put("ringer_type", ringerType);
        // Unlike insert, this throws an SQLException on failure, for example a null ssid breaking
        // NOT NULL.
        database.insertOrThrow("registered_wifi", null, values);
    }
    
    /**
     * Synchronized so the existence check and the following write are not interleaved with another
     * save on this instance.
     */
    public synchronized void save(int id, String ssid, String macAddress, String nickname, int valid, int unlockType, int ringerType) {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("mac_address", macAddress);
        values.put("nickname", nickname);
        values.put("valid", valid);
        values.put("unlock_type", unlockType);
        values.put("ringer_type", ringerType);

        // Returns silently, writing nothing, when open() was never called or the database is
        // closed.
        if (database == null || !database.isOpen()) return;
        
        Cursor cur = null;
        try
        {
            // 主キーの存在判定
            String _id = String.valueOf(id);
            cur = database.query("registered_wifi", null, 
                            "_id = ?",
                            new String[] {_id}, null, null, null);
            if(cur != null && cur.moveToFirst())
            {
                database.update("registered_wifi", values, 
                        "_id = ?", new String[] {_id});
            }
            else
            {
                // The id is not put into values, so a new row gets an AUTOINCREMENT id rather than
                // the requested one.
                database.insert("registered_wifi", null, values);
            }
        }
        finally
        {
            if(cur != null)
                cur.close();
        }
    }
}
