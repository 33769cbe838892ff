/*
 * Tests two SQLite Wi-Fi tables, one for the app lock and one for the screen lock, each used
 * through an open, one or two operations, close cycle and read back through queryAll. rows
 * flattens a cursor into one string per row, so a whole table can be compared as a list. The tests
 * pin down how _id is assigned: insert takes the next id. An upsert or save with an existing id
 * changes that row in place, while an unknown id adds a row under the next free id rather than the
 * one given.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered Wi-Fi tables of the app lock (WifiRegistryDb) and the screen lock (WifiLockDatabase),
 * used as their preferences do: open, one operation, close.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDatabasesTest {
	/**
	 * Ids start at 1 in each test, so each test starts with empty tables.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Rows as "_id ssid mac nickname valid unlock_type ringer_type", in the cursor's order. */
	private static List<String> rows(Cursor c) {
		// The helper closes the cursor itself, so callers pass a fresh cursor and must not use it
		// afterwards.
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getInt(c.getColumnIndex("_id")) + " " + c.getString(c.getColumnIndex("ssid")) + " "
					+ c.getString(c.getColumnIndex("mac_address")) + " " + c.getString(c.getColumnIndex("nickname")) + " "
					+ c.getInt(c.getColumnIndex("valid")) + " " + c.getInt(c.getColumnIndex("unlock_type")) + " "
					+ c.getInt(c.getColumnIndex("ringer_type")));
		}
		c.close();
		return rows;
	}

	/**
	 * Opens and closes a separate WifiRegistryDb, so the check sees only what the test's instance
	 * wrote and closed.
	 */
	private List<String> appLockRows() {
		WifiRegistryDb db = new WifiRegistryDb(context).open();
		List<String> rows = rows(db.queryAll());
		db.close();
		return rows;
	}

	@Test
	public void appLockWifiIsAddedChangedByIdAndDeleted() {
		WifiRegistryDb db = new WifiRegistryDb(context);
		db.open();
		// Argument order is ssid, mac, nickname, valid, unlock_type, ringer_type, matching the row
		// string; the SSID keeps its surrounding quotes.
		db.insert("\"home\"", "aa:bb:cc:00:00:01", "\"home\"", 1, 1, -1);
		db.insert("\"office\"", "aa:bb:cc:00:00:02", "\"office\"", 1, 1, -1);
		db.close();
		db.open();
		// Id 2 exists, so its nickname becomes Work and its unlock_type becomes 0, and no new row
		// is added.
		db.upsert(2, "\"office\"", "aa:bb:cc:00:00:02", "Work", 1, 0, -1);
		// Id 7 does not exist, so the row is added but gets _id 3, the next free id, as the
		// expected rows show.
		db.upsert(7, "\"cafe\"", "aa:bb:cc:00:00:03", "Cafe", 1, 1, 2);
		db.close();
		List<String> expected = new ArrayList<String>();
		expected.add("1 \"home\" aa:bb:cc:00:00:01 \"home\" 1 1 -1");
		expected.add("2 \"office\" aa:bb:cc:00:00:02 Work 1 0 -1");
		expected.add("3 \"cafe\" aa:bb:cc:00:00:03 Cafe 1 1 2");
		assertEquals(expected, appLockRows());

		db.open();
		// deleteById reports true only when a row was removed, so the second delete of id 1 is
		// false.
		assertTrue(db.deleteById(1));
		assertFalse(db.deleteById(1));
		db.close();
		assertEquals(expected.subList(1, 3), appLockRows());
	}

	@Test
	public void screenLockWifiIsItsOwnTableAddedChangedByIdAndDeleted() {
		WifiLockDatabase db = new WifiLockDatabase(context);
		db.open();
		db.insert("\"home\"", "aa:bb:cc:00:00:01", "\"home\"", 1, 1, -1);
		db.close();
		db.open();
		// save behaves like upsert: id 1 is updated in place, and the unknown id 5 becomes row 2.
		db.save(1, "\"home\"", "aa:bb:cc:00:00:01", "Home", 1, 0, -1);
		db.save(5, "\"cafe\"", "aa:bb:cc:00:00:03", "Cafe", 0, 1, -1);
		List<String> rows = rows(db.queryAll());
		db.close();
		assertEquals(2, rows.size());
		assertEquals("1 \"home\" aa:bb:cc:00:00:01 Home 1 0 -1", rows.get(0));
		assertEquals("2 \"cafe\" aa:bb:cc:00:00:03 Cafe 0 1 -1", rows.get(1));
		// The app lock table stays empty, which shows the screen lock rows are kept apart from it.
		assertTrue(appLockRows().isEmpty());

		db.open();
		assertTrue(db.deleteById(2));
		assertEquals(1, rows(db.queryAll()).size());
		db.close();
	}
}
