/*
 * Stores discovered network hosts in one SQLite table, scantable, and serves it as a content
 * provider with two URI forms: the whole table and one row by _id. The Companion helpers write
 * through the ContentResolver instead of opening the database, so their writes pass through insert
 * and update here and fire change notifications. saveHost and markHostCurrent identify a host by
 * MAC address. They query for rows with that MAC, update the row when exactly one exists, insert
 * when none does, and write nothing when two or more match. clearCurrent sets current to 0 on
 * every row.
 */
package com.mellaren.wificls.discovery;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.mellaren.wificls.WifiUtils2;

import java.util.HashMap;

public final class DiscoveryProvider extends ContentProvider {
	private static final String authority = "com.mellaren.wificls.discovery.DiscoveryProvider";
	public static final Uri contentUri = Uri.parse("content://" + authority + "/scantable");
	public final static Companion Companion = new Companion();

	private DbHelper dbHelper;

	/**
	 * Static shortcut that delegates to the Companion instance, the same as saveHost below.
	 */
	public static void clearCurrent(Context context) {
		Companion.clearCurrent(context);
	}

	public static void saveHost(Context context, HostInfo host) {
		Companion.saveHost(context, host);
	}
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static HashMap<String, String> projectionMap;

	static {
		// Match code 1 is the whole table and code 2 is one row; "#" only matches a numeric
		// segment, such as scantable/7.
		uriMatcher.addURI(authority, "scantable", 1);
		uriMatcher.addURI(authority, "scantable/#", 2);
		// With a projection map set, SQLiteQueryBuilder maps each requested column through it and
		// rejects names that are missing. A null projection selects every mapped column.
		projectionMap = new HashMap<String, String>();
		projectionMap.put("_id", "_id");
		projectionMap.put("item_type", "item_type");
		projectionMap.put("current", "current");
		projectionMap.put("ip", "ip");
		projectionMap.put("mac", "mac");
		projectionMap.put("vendor", "vendor");
		projectionMap.put("name", "name");
		projectionMap.put("ssid", "ssid");
	}

	private final static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			// The schema version is 1; raising it runs onUpgrade, which drops the table and every
			// stored host.
			super(context, "discovery.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Nothing in the schema makes mac unique, so the one-row-per-MAC rule comes only from
			// the Companion code checking match counts.
			db.execSQL("CREATE TABLE scantable (_id INTEGER PRIMARY KEY AUTOINCREMENT,item_type INTEGER,current INTEGER,ssid TEXT,ip TEXT,mac TEXT,vendor TEXT,name TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("ml_tag", "Upgrading");
			db.execSQL("DROP TABLE IF EXISTS scantable");
			onCreate(db);
		}
	}

	public final static class Companion {
		private Companion() {
		}

		public final Uri getContentUri() {
			return contentUri;
		}

		public final void clearCurrent(Context context) {
			final ContentValues cv = new ContentValues();
			cv.put("current", 0);
			// The null selection matches every row.
			context.getContentResolver().update(Companion.getContentUri(), cv, null, null);
		}

		/**
		 * A host with no MAC gets one looked up by its IP. If it still has none, the method
		 * returns without saving anything.
		 */
		public final void saveHost(Context context, HostInfo host) {
			if (host.getMacAddress().equals("")) {
				final String mac = WifiUtils2.INSTANCE.getMacForIp(host.getIpAddress());
				if (!mac.equals(""))
					host.setMacAddress(mac);
			}
			if (!host.getMacAddress().equals("")) {
				// The vendor is always recomputed from the MAC, replacing any vendor the host
				// already carried.
				host.setVendor(WifiUtils2.INSTANCE.lookupVendor(context, host.getMacAddress()));
				final String[] DB_FIELDS2 = new String[]{"name"};
				final String[] whereArgs2 = new String[]{host.getMacAddress()};
				final ContentValues cv = new ContentValues();
				cv.put("item_type", host.getDeviceType());
				cv.put("current", host.getResponseTime());
				cv.put("ssid", host.getSsid());
				cv.put("ip", host.getIpAddress());
				cv.put("mac", host.getMacAddress());
				cv.put("vendor", host.getVendor());
				Cursor cur = null;
				try {
					cur = context.getContentResolver().query(Companion.getContentUri(), DB_FIELDS2, "mac=?", whereArgs2, null);
					if (cur == null) {
						Log.e("ml_tag", "SQL Error");
						return;
					}
					// One match updates that row; zero matches inserts; two or more fall through
					// both branches and change nothing.
					if (cur.getCount() == 1 && cur.moveToFirst()) {
						final String oldName = cur.getString(cur.getColumnIndex("name"));
						// A non-empty stored name wins over the scanned one and is copied back
						// into host, so a saved name survives later scans.
						if (oldName != null && !oldName.equals(""))
							host.setHostName(oldName);
						cv.put("name", host.getHostName());
						// The update runs through the same "mac=?" filter, so it rewrites the
						// single row found above.
						context.getContentResolver().update(Companion.getContentUri(), cv, "mac=?", whereArgs2);
					} else if (cur.getCount() < 1) {
						cv.put("name", host.getHostName());
						context.getContentResolver().insert(Companion.getContentUri(), cv);
					}
				} finally {
					// The cursor is closed on every path, including the early return when the
					// query gives null.
					if (cur != null)
						cur.close();
				}
			}
		}

		/**
		 * With one match, the row is rewritten only when its current is not already 1 and its
		 * stored item_type is non-zero. The stored item_type and name are kept, while ssid, ip,
		 * mac and vendor come from host. Example: stored current 0 and item_type 2 gives an update
		 * to current 1, but stored item_type 0 leaves the row untouched.
		 */
		public final void markHostCurrent(Context context, HostInfo host) {
			if (!host.getMacAddress().equals("")) {
				final String[] selectionArgs = new String[]{host.getMacAddress()};
				final String[] cst = new String[]{"item_type", "current", "ssid", "ip", "mac", "name", "vendor"};
				Cursor cur = null;
				try {
					cur = context.getContentResolver().query(Companion.getContentUri(), cst, "mac=?", selectionArgs, null);
					if (cur == null) {
						Log.e("ml_tag", "SQL Error");
						return;
					}
					if (cur.getCount() == 1) {
						if (cur.moveToFirst()) {
							final int current = cur.getInt(cur.getColumnIndex("current"));
							final int itemType = cur.getInt(cur.getColumnIndex("item_type"));
							final String name = cur.getString(cur.getColumnIndex("name"));
							if (current != 1 && itemType != 0) {
								final ContentValues cv = new ContentValues();
								cv.put("item_type", itemType);
								cv.put("current", 1);
								cv.put("name", name);
								cv.put("ssid", host.getSsid());
								cv.put("ip", host.getIpAddress());
								cv.put("mac", host.getMacAddress());
								cv.put("vendor", host.getVendor());
								context.getContentResolver().update(Companion.getContentUri(), cv, "mac=?", selectionArgs);
							}
						}
					} else if (cur.getCount() < 1) { // add new item
						final ContentValues cv = new ContentValues();
						cv.put("item_type", host.getDeviceType());
						cv.put("current", 1);
						cv.put("ssid", host.getSsid());
						cv.put("ip", host.getIpAddress());
						cv.put("mac", host.getMacAddress());
						cv.put("name", host.getHostName());
						cv.put("vendor", host.getVendor());
						context.getContentResolver().insert(Companion.getContentUri(), cv);
					}
				} finally {
					if (cur != null)
						cur.close();
				}
			}
		}
	}

	/**
	 * For a row URI, the id is ANDed onto the caller's filter. For example, "mac=?" with
	 * scantable/5 becomes "(mac=?) AND _id = 5".
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String newWhere = selection;
		final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case 1: {
				break;
			}
			case 2: {
				newWhere = (selection == null ? "" : "(" + selection + ") AND ") + "_id = " + uri.getLastPathSegment();
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		// When newWhere is null, every row is deleted.
		final int delCount = sqLiteDatabase.delete("scantable", newWhere, selectionArgs);
		final Context context = getContext();
		if (context != null) {
			final ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				// Observers are notified on the URI that was passed in, even when no row was
				// deleted.
				resolver.notifyChange(uri, null);
			}
		}
		return delCount;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1: {
				return "vnd.android.cursor.dir/discovery";
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
	}

	/**
	 * Only the table URI is accepted, and any other URI raises SQLException. On a failed insert,
	 * SQLiteDatabase returns -1, so nothing is notified and null is returned.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		Uri hUri = null;
		final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case 1: {
				long rowId = sqLiteDatabase.insert("scantable", "", contentValues);
				if (rowId > 0) {
					// The returned URI is the row form, for example scantable/12, which query and
					// delete accept.
					hUri = ContentUris.withAppendedId(contentUri, rowId);
					Context context = getContext();
					if (context != null) {
						ContentResolver resolver = context.getContentResolver();
						if (resolver != null) {
							resolver.notifyChange(hUri, null);
						}
					}
				}
				break;
			}
			default: {
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
		return hUri;
	}

	@Override
	public boolean onCreate() {
		final Context context = getContext();
		dbHelper = new DbHelper(context);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String newWhere = selection;
		switch (uriMatcher.match(uri)) {
			case 1: {
				qb.setTables("scantable");
				qb.setProjectionMap(projectionMap);
				break;
			}
			case 2: {
				// The row id is combined with the caller's filter in the same way as in delete.
				newWhere = (selection == null ? "" : "(" + selection + ") AND ") + "_id = " + uri.getLastPathSegment();
				qb.setTables("scantable");
				qb.setProjectionMap(projectionMap);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		final SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
		cursor = qb.query(sqLiteDatabase, projection, newWhere, selectionArgs, null, null, sortOrder);
		// Registers the cursor for notifyChange calls on this URI, which insert, update and delete
		// make after writing.
		cursor.setNotificationUri(getContext() != null ? getContext().getContentResolver() : null, uri);
		return cursor;
	}

	/**
	 * Only the table URI is accepted, and the caller's selection is used as given; clearCurrent
	 * relies on a null selection updating every row.
	 */
	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		String newWhere = selection;
		final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case 1:
				break;
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		final int updateCount = sqLiteDatabase.update("scantable", contentValues, newWhere, selectionArgs);
		final Context context = getContext();
		if (context != null) {
			final ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				resolver.notifyChange(uri, null);
			}
		}
		return updateCount;
	}
}
