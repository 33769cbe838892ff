/*
 * Stores a list of apps in an SQLite table, one row per app holding its name, a PNG-encoded icon
 * and its launch intent as a URI string. The constructor only builds the helper, so open must be
 * called first: delete, query and insert use the database field directly, while the transaction
 * wrappers do nothing until it is set. The nested helper creates the table and, when the version
 * changes, rebuilds it and copies over the columns that the old and new tables share.
 */
package com.lansator.unitylock.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppListDatabase {
	static SQLiteDatabase.CursorFactory cursorFactory = null;
	static String DB_NAME = "app_list_reg_db";
	/**
	 * Passed to the helper; when this is higher than the version stored on the device, the helper
	 * runs onUpgrade on the next open.
	 */
	static int DB_VERSION = 1;
	/**
	 * Null until open is called, then the writable database handed out by the helper.
	 */
	protected SQLiteDatabase database;
	protected DatabaseHelper helper;
	
	
	public AppListDatabase(Context context)
	{
		helper = new DatabaseHelper(context);
	}
	
	/**
	 * トランザクションを開始する
	 */
	public void beginTransaction()
	{
		if (database != null)
		{
			database.beginTransaction();
		}
	}
	
	/**
	 * データベースをクローズする
	 */
	public void close()
	{
		// Closing the helper also closes the database that open obtained, so open must be called
		// again before any further access.
		helper.close();
	}

	/**
	 * データをすべて削除する
	 * @return 結果
	 */
	public boolean deleteAll() {
		// A null where-clause deletes every row; the result is true only if at least one row was
		// removed, so an already empty table gives false.
		int ret = database.delete("app_list", null, null);
		return ret > 0;
	}

	/**
	 * トランザクションを終了する
	 */
	public void endTransaction()
	{
		if (database != null)
		{
			database.endTransaction();
		}
	}
	
	/**
	 * データの検索（全件）
	 * @return 結果
	 */
	public Cursor queryAll() {
		Cursor cursor = null;
		// The cursor is still open when it is returned after the transaction ends, so the caller
		// must close it; rows come back in ascending _id order, which is insertion order.
		database.beginTransaction();
		try
		{
			cursor = database.query(
					"app_list", null, null, null, null, null, "_id asc");
			database.setTransactionSuccessful();			
		}
		finally
		{
			database.endTransaction();
		}
		return cursor;
	}
	
	
	/**
	 * 接続開始
	 * @return 自身のオブジェクト
	 */
	public AppListDatabase open()
	{
		database = helper.getWritableDatabase();
		return this;
	}
	
	/**
	 * アプリデータを追加する
	 * @param appName アプリ名
	 * @param icon アイコン
	 * @param intent インテント
	 */
	public void insertApp(String appName, Bitmap icon, Intent intent)	{

		// toUri(0) turns the intent into a string that Intent.parseUri can read back; a null
		// intent or a null icon is stored as SQL NULL.
		String intentStr = intent != null ? intent.toUri(0) : null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] iconBlob = null;
		if (icon != null)
		{
			icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			iconBlob = stream.toByteArray();			
		}		
		ContentValues values = new ContentValues();
		values.put("app_name", appName);
		values.put("icon", iconBlob);
		values.put("intent", intentStr);
		// Throws SQLException if the row cannot be inserted instead of returning -1, so a failed
		// insert reaches the caller.
		database.insertOrThrow("app_list", null, values);
	}
	
	/**
	 * トランザクションが成功した場合に実行する
	 */
	public void setTransactionSuccessful()
	{
		if (database != null)
		{
			database.setTransactionSuccessful();
		}
	}
	
	/**
	 * データベースヘルパー
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, cursorFactory, DB_VERSION);
		}
		
		/**
		 * LIMIT 1 keeps the query cheap; only the cursor's column names are used, and those are
		 * present even when the table has no rows.
		 */
		private static List<String> getColumnNames(SQLiteDatabase database, String tableName)
		{
			List<String> columnNames = null;
			String query = "SELECT * FROM " + tableName + " LIMIT 1";
			Cursor cursor = null;
			try
			{
				cursor = database.rawQuery(query, null);
				if (cursor != null)
				{
					columnNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}				
			}
			return columnNames;
		}
		
		/**
		 * Example: [app_name, icon] with "," gives "app_name,icon"; an empty list gives an empty
		 * string.
		 */
		private static String joinColumns(List<String> columns, String separater)
		{
			StringBuilder builder = new StringBuilder();
			int count = columns.size();
			for (int i = 0; i < count; i++)
			{
				if (i != 0)
				{
					builder.append(separater);					
				}
				builder.append(columns.get(i));
			}
			return builder.toString();
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			
			database.beginTransaction();
			try
			{
				database.execSQL("CREATE TABLE app_list ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "app_name TEXT,icon BLOB,intent TEXT);"
						);
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			
			// All steps share one transaction, so a failure anywhere rolls back the rename and
			// leaves the old table in place. Example with the schema onCreate defines: old columns
			// [_id, app_name, icon, intent] all survive retainAll, remove(0) drops _id, and the
			// copy runs INSERT INTO app_list (app_name,icon,intent) SELECT app_name,icon,intent
			// from temp_app_list.
			database.beginTransaction();
			try
			{
				List<String> columns = getColumnNames(database, "app_list");
				String tempTableName = "temp_" + "app_list";
				database.execSQL("ALTER TABLE " + "app_list" + " RENAME TO " + tempTableName);
				onCreate(database);
				List<String> newColumns = getColumnNames(database, "app_list");
				// Keeps only the names the new table also has, in the old table's order, so
				// columns dropped from the schema are not copied.
				columns.retainAll(newColumns);
				// Removes the first column, which is _id because onCreate declares it first, so
				// AUTOINCREMENT gives the copied rows new ids.
				columns.remove(0);
				String retainColumns = joinColumns(columns, ",");
				database.execSQL(
						String.format("INSERT INTO %s (%s) SELECT %s from temp_%s",
								"app_list", retainColumns, retainColumns, "app_list"));
				database.execSQL("DROP TABLE " + tempTableName);
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
		}
	}
}
