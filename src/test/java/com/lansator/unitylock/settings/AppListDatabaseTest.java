/*
 * Checks the cached app list table through one refresh cycle. The refresh cycle is open, begin
 * transaction, deleteAll, insertApp for each app, mark the transaction successful, end it. After
 * two refreshes, queryAll must return only the rows of the second refresh, in insertion order.
 * Each row keeps its name, icon blob and launch intent, and nulls stay null for a row inserted
 * without an icon or intent.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cached app list, refreshed and read as the registration screens do. */
@RunWith(RobolectricTestRunner.class)
public class AppListDatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a MAIN/LAUNCHER intent for the given component. The test later reads it back with
	 * Intent.parseUri, so it is stored as a URI string.
	 */
	private static Intent launch(String pkg, String cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(pkg, cls));
		return intent;
	}

	/** One refresh: in a transaction, the old rows go and the given apps come in. */
	private static boolean refresh(AppListDatabase db, String... names) {
		// open must come before beginTransaction, because the transaction runs on the opened
		// database.
		db.open();
		db.beginTransaction();
		// Returns deleteAll's result. It is false on the first refresh of an empty table and true
		// once there were old rows to delete.
		boolean deleted = db.deleteAll();
		for (String name : names) {
			db.insertApp(name, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), launch("org.example." + name, "org.example.Main"));
		}
		// Every refresh also adds a row with a null icon and a null intent, to check that nulls
		// are stored and read back as null.
		db.insertApp("NoIcon", null, null);
		// Without setTransactionSuccessful before endTransaction, SQLite rolls the deletes and
		// inserts back.
		db.setTransactionSuccessful();
		db.endTransaction();
		return deleted;
	}

	@Test
	public void refreshReplacesTheRowsAndKeepsNameIconAndIntentInOrder() throws Exception {
		AppListDatabase db = new AppListDatabase(context);
		assertFalse(refresh(db, "Alpha", "Beta"));
		assertTrue(refresh(db, "Gamma", "Delta"));

		Cursor c = db.queryAll();
		// There are 3 rows (Gamma, Delta, NoIcon): the Alpha and Beta rows from the first refresh
		// are gone.
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("Gamma", c.getString(c.getColumnIndex("app_name")));
		assertNotNull(c.getBlob(c.getColumnIndex("icon")));
		Intent intent = Intent.parseUri(c.getString(c.getColumnIndex("intent")), 0);
		assertEquals(new ComponentName("org.example.Gamma", "org.example.Main"), intent.getComponent());
		assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
		c.moveToNext();
		assertEquals("Delta", c.getString(c.getColumnIndex("app_name")));
		c.moveToNext();
		assertEquals("NoIcon", c.getString(c.getColumnIndex("app_name")));
		assertNull(c.getBlob(c.getColumnIndex("icon")));
		assertNull(c.getString(c.getColumnIndex("intent")));
		c.close();
		db.close();
	}
}
