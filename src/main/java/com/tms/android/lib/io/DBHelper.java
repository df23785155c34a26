/*
 * Keeps records in a local SQLite database until they are marked sent. onCreate builds four tables
 * (positions, not-driving reports and two xml message tables), each with a retry counter and a
 * success flag limited to 0 or 1. Each add method inserts one row with retries 0, closes the
 * database and then enables the NetworkAvailableReceiver component. getUnsentRecords returns rows
 * whose success is 0 or null, and clearSentRecords deletes rows that succeeded or went past the
 * retry limit.
 */
package com.tms.android.lib.io;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tms.android.lib.Util;
import com.tms.android.lib.services.NetworkAvailableReceiver;

import java.util.Date;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "appdata";
	private static final int VERSION = 1;
	/**
	 * clearSentRecords removes a row once retries is above this value, e.g. at 6.
	 */
	private static final int MAX_RETRIES = 5;
	private Context context;
	/**
	 * The order matters: onCreate and the add methods refer to the tables by index 0 to 3.
	 */
	public static String[] TABLENAMES = {"position", "not_driving", "mc_message", "order_post_hist"};

	public DBHelper(Context context) {
	    super(context, DB_NAME, null, VERSION);
	    this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLENAMES[0] + " (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL NOT NULL, "
	            + "longitude REAL NOT NULL, pos_date INTEGER NOT NULL, "
	            + "speed REAL, bearing REAL, xml TEXT, retries REAL, success BOOLEAN CHECK (success IN (0,1)));");
		db.execSQL("CREATE TABLE " + TABLENAMES[1] + " (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL NOT NULL, "
				+ "longitude REAL NOT NULL, pos_date INTEGER NOT NULL, "
				+ "speed REAL, bearing REAL, xml TEXT, userId TEXT, retries REAL, success BOOLEAN CHECK (success IN (0,1)));");
		db.execSQL("CREATE TABLE " + TABLENAMES[2] + " (id INTEGER PRIMARY KEY AUTOINCREMENT, message_date INTEGER NOT NULL, "
				+ "xml TEXT NOT NULL, retries REAL, success BOOLEAN CHECK (success IN (0,1)));");
		db.execSQL("CREATE TABLE " + TABLENAMES[3] + " (id INTEGER PRIMARY KEY AUTOINCREMENT, message_date INTEGER NOT NULL, "
				+ "xml TEXT NOT NULL, retries REAL, success BOOLEAN CHECK (success IN (0,1)));");
	    Log.d(Util.getTag(context), "Initialized database.");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void addPosition(Double latitude, Double longitude, Double speed,
	            Double bearing, Date posDate, String xml) {
	    ContentValues values = new ContentValues(7);

	    values.put("latitude", latitude);
	    values.put("longitude", longitude);
	    values.put("speed", speed);
	    values.put("bearing", bearing);
	    values.put("pos_date", posDate.getTime());
	    values.put("xml", xml);
	    // New rows start unsent with zero retries, so getUnsentRecords returns them.
	    values.put("success", 0);
	    values.put("retries", 0);
	    SQLiteDatabase db = getWritableDatabase();
	    db.insert(TABLENAMES[0], "speed", values);
	    db.close();
	    enableConnectionListener();
	}
	
	public void addNotDriving(Double latitude, Double longitude, Double speed,
            Double bearing, Date posDate, String userId) {
		ContentValues values = new ContentValues(7);
		
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("speed", speed);
		values.put("bearing", bearing);
		values.put("pos_date", posDate.getTime());
		values.put("success", 0);
		values.put("userId", userId);
		values.put("retries", 0);
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLENAMES[1], "speed", values);
		db.close();
		enableConnectionListener();
	}
	
	/**
	 * success is not set, so these rows hold a null success, which getUnsentRecords still counts
	 * as unsent; the table name is used exactly as given.
	 */
	public void addGenericTableEntry(String tableName, Date messageDate, String xml) {
		ContentValues values = new ContentValues(2);
		values.put("message_date", messageDate.getTime());
		values.put("xml", xml);
		values.put("retries", 0);
		
		SQLiteDatabase db = getWritableDatabase();
		db.insert(tableName, null, values);
		db.close();
		enableConnectionListener();
	}
	
	public void clearSentRecords(String tableName) {		
		SQLiteDatabase db = getWritableDatabase();
		// E.g. a row with success 0 and retries 6 is deleted, while one with retries 5 is kept for
		// another attempt.
		db.delete(tableName, "success = 1 or retries > " + MAX_RETRIES + ";", null);
		db.close();
	}
	
	/**
	 * The database is not closed here, so the returned cursor stays usable; it holds every row
	 * whose success is 0 or null.
	 */
	public Cursor getUnsentRecords(String tableName) {
		SQLiteDatabase db = getWritableDatabase();	
		return db.rawQuery("select * from " + tableName + " where success = 0 or success is null;", null);
	}
	
	/**
	 * Runs after each insert; DONT_KILL_APP keeps the running app alive while the component
	 * setting changes.
	 */
	private void enableConnectionListener() {
		ComponentName receiver = new ComponentName(context.getApplicationContext(), NetworkAvailableReceiver.class);
		PackageManager pm = context.getApplicationContext()
		        .getPackageManager();

		pm.setComponentEnabledSetting(receiver,
		        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		        PackageManager.DONT_KILL_APP);
	}
}
