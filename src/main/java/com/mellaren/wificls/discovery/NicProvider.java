/*
 * Serves a SQLite table nictable with columns _id, prefix and vendor, stored in nic.db, through a
 * ContentProvider. The table URI (match code 1) and the table/<id> URI (code 2) are both accepted
 * by query and delete. insert, update and getType accept only the table URI and throw for anything
 * else. Inserts, updates and deletes call notifyChange on the content resolver, and query cursors
 * are registered on the queried URI. call() accepts "dbChange", which replaces the database file
 * with the nic.db asset, and "dbDelete", which recreates the table empty.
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
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public final class NicProvider extends ContentProvider {
	// @formatter:off
	private static final String authority = "com.mellaren.wificls.discovery.NicProvider";
	/**
	 * Exposes nicTableUri to callers, which need it to build query and insert requests.
	 */
	public static final Companion companion = new Companion();
	
	public final static class Companion {
		private Companion() { }
		
		public final Uri getNicTableUri() { return nicTableUri;	}
	}
	
	private final static Uri nicTableUri = Uri.parse("content://" + authority + "/nictable");
	
	private final static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			// Version 1. Raising it runs onUpgrade, which drops every row and leaves an empty
			// table.
			super(context, "nic.db", null, 1);
		}
		
		@Override public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE nictable " + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + "prefix TEXT,"
					+ "vendor TEXT);");
		}
		
		@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("ml_tag", "Upgrading");
			db.execSQL("DROP TABLE IF EXISTS nictable");
			onCreate(db);
		}
	}
	
	/**
	 * Maps each exposed column to itself for SQLiteQueryBuilder. Projections may name only these
	 * three columns.
	 */
	private static HashMap<String,String> projectionMap;
	private static final UriMatcher uriMatcher;
	private DbHelper dbHelper;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "nictable", 1);
		// # matches only a numeric segment, so for code 2 the last path segment is always digits.
		uriMatcher.addURI(authority, "nictable/#", 2);
		
		projectionMap = new HashMap<>();
		projectionMap.put("_id", "_id");
		projectionMap.put("prefix", "prefix");
		projectionMap.put("vendor", "vendor");
	}
	// @formatter:on
	private void recreateTable() {
		// Rebuilds the schema used by DbHelper.onCreate. Unlike the CRUD methods, it sends no
		// change notification.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS nictable");
		db.execSQL("CREATE TABLE nictable " + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + "prefix TEXT,"
				+ "vendor TEXT);");
	}
	
	/**
	 * Drops the table and closes the database, then copies the asset nic.db over the app's nic.db
	 * database file in 1024-byte chunks; the next call opens the new file. An IOException is only
	 * printed; whatever was written before it stays.
	 */
	private void copyNicDatabase() {
		InputStream is = null; OutputStream os = null;
		Context context = getContext();
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS nictable");
			// The helper is closed before the file is overwritten, so no open connection keeps
			// using the old file.
			dbHelper.close();
			
			is = context.getAssets().open("nic.db");
			File dbDirectory = context.getDatabasePath("nic.db");
			os = new FileOutputStream(dbDirectory);
			byte[] buffer = new byte[1024]; int length;
			while ((length = is.read(buffer)) > 0) os.write(buffer, 0, length);
			os.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try { if (os != null) os.close(); if (is != null) is.close(); } catch (IOException ex) { ex.printStackTrace();
			}
		}
	}
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// A null method throws NullPointerException. Unknown method names do nothing, and every
		// call returns null.
		if (method.equals("dbChange")) copyNicDatabase();
		else if (method.equals("dbDelete")) recreateTable();
		return null;
	}
	
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case 1:
				break;
			case 2:
				// For example, selection "prefix = ?" on nictable/7 becomes "(prefix = ?) AND _id
				// = 7". A null or empty selection becomes just "_id = 7".
				selection = (selection == null || selection.isEmpty() ? "" : "(" + selection + ") AND ")
						+ "_id = " + uri.getLastPathSegment();
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// For the table URI, a null selection deletes every row.
		int count = db.delete("nictable", selection, selectionArgs);
		Context context = getContext();
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				resolver.notifyChange(uri, null);
			}
		}
		return count;
	}
	
	/**
	 * Only the table URI has a MIME type, and a single-row URI throws here.
	 */
	@Override public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/nic";
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	@Override public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case 1:
				long rowId = db.insert("nictable", "", values);
				// SQLiteDatabase.insert returns -1 on failure, and then null is returned without a
				// notification.
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(nicTableUri, rowId);
					Context context = getContext();
					if (context != null) {
						ContentResolver resolver = context.getContentResolver();
						if (resolver != null) {
							resolver.notifyChange(resultUri, null);
						}
					}
				}
				return resultUri;
			default: throw new SQLException("Failed to insert row into " + uri);
		}
	}
	
	/**
	 * Only the helper is built here. The database is opened, and created if needed, on the first
	 * get*Database call.
	 */
	@Override public boolean onCreate() {
		Context context = getContext();
		dbHelper = new DbHelper(context);
		return true;
	}
	
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
			case 1:
				builder.setTables("nictable"); builder.setProjectionMap(projectionMap);
				break;
			case 2:
				selection = (selection == null || selection.isEmpty() ? "" : "(" + selection + ") AND ")
						+ "_id = " + uri.getLastPathSegment();
				builder.setTables("nictable"); builder.setProjectionMap(projectionMap);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		try {
			Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			Context context = getContext();
			// Registering the cursor on the queried URI lets notifyChange from insert, update and
			// delete reach its observers.
			c.setNotificationUri(context != null ? context.getContentResolver() : null, uri);
			return c;
		} catch (SQLiteException e) {return null;}
	}
	
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case 1:
				// A null selection updates every row in the table.
				int count = db.update("nictable", values, selection, selectionArgs);
				Context context = getContext();
				if (context != null) {
					ContentResolver resolver = context.getContentResolver();
					if (resolver != null) {
						resolver.notifyChange(uri, null);
					}
				}
				return count;
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
