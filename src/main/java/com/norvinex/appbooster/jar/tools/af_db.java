package com.norvinex.appbooster.jar.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("unused")
public class af_db {

	/* Database name. */
	private static final String	APPBOOSTER_DB_NAME		= "appbooster.db";
	/* Database version. */
	private static final int	APPBOOSTER_DB_VERSION	= 1;

	private static final String	TAG						= "af_ArrayList";

	class af_event {
		String	id;
		int		event;
		long	timestamp;
		String	target_appid;

		public af_event(String id, int event, long creation_date, String target_appid) {
			this.id = id;
			this.event = event;
			this.timestamp = creation_date;
			this.target_appid = target_appid;
		}
	}

	/**
	 * Schema version 1. onUpgrade does nothing, so changing a table needs a version bump and an
	 * onUpgrade body.
	 */
	class af_DbHelper extends SQLiteOpenHelper {

		/* Table creation requests. */
		private final String	REQ_DB_CREATE_NOTIFICATIONS	= "create table af_notifications ( af_id integer primary key, "
																	+" read int,"
																	+"type int, metadata text, creation_date long, release_date long, "
																	+" expiration_date long, priority int, printCount int, lastPrinted long);";
		/**
		 * Events are written both as the number 2 and as the string "1", and getEvents reads them
		 * back with getInt.
		 */
		private final String	REQ_DB_CREATE_EVENTS		= "create table af_events ( id integer primary key autoincrement, af_id text, event text, creation_date long, target_appid text);";

		public af_DbHelper(Context context) {
			super(context, APPBOOSTER_DB_NAME, null, APPBOOSTER_DB_VERSION);
		}

		/* Create table on DB. */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(REQ_DB_CREATE_NOTIFICATIONS);
			db.execSQL(REQ_DB_CREATE_EVENTS);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * params[0] is a Context. The task logs one allRead event with a null af_id, then marks every
	 * unread row as read.
	 */
	public static class setEventAllReadAsyncTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			Context c = (Context) params[0];
			af_db DB = getDBSync(c);
			List<af_Notification> unread = DB.getNotifications(c, true);
			
			/* Add allRead event to allow backend counting */
			ContentValues cvAdd = new ContentValues();
			cvAdd.put("af_id", (String) null);
			cvAdd.put("event", 2);
			cvAdd.put("target_appid", (String) null);
			// Timestamps are seconds since the epoch, the same unit expiration_date is compared
			// in.
			cvAdd.put("creation_date", System.currentTimeMillis() / 1000);

			Log.i(TAG, "Added allRead Event :" + DB.mDatabase.insert("af_events", "id", cvAdd));
			
			for (af_Notification n : unread) {
				DB.setRead(n);
			}
			// Every getDBSync is paired with release so the count can fall back to zero and the
			// database gets closed.
			release();
			return null;
		}
	}
	/**
	 * Params are Context, notification (may be null), event string and a Boolean. The Boolean is
	 * unboxed, so it must not be null.
	 */
	public static class setEventAsyncTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			Context c = (Context) params[0];
			af_Notification n = (af_Notification) params[1];
			String event = (String) params[2];
			Boolean setRead = (Boolean) params[3];
			af_db DB = getDBSync(c);
			
			if (n != null && setRead) {
				DB.setRead(n);
			}
			DB.setEvent(n, event);
			release();
			return null;
		}

	}
	final af_DbHelper		mHelper;
	final SQLiteDatabase	mDatabase;
	final Context			mContext;
	/**
	 * Number of getDBSync calls not yet matched by release.
	 */
	static int				count	= 0;

	private af_db(Context context) {		
		mContext = context;
		mHelper = new af_DbHelper(mContext);
		mDatabase = mHelper.getWritableDatabase();
	}

	private static af_db _this = null;

	/**
	 * Synchronized together with release so the count and the instance change as one. The first
	 * caller's context opens the database.
	 */
	public synchronized static af_db getDBSync(Context c) {
		if (_this == null) {
			_this = new af_db(c);
		}
		count++;
		return _this;
	}

	/**
	 * At zero the database is closed and the instance dropped, so the next getDBSync reopens it.
	 */
	public synchronized static void release() {
		count--;
		if (count == 0 && _this != null) {
			_this.mDatabase.close();
			_this = null;
		}
	}

	/**
	 * Insert a list of notification to DB efficiently
	 * 
	 * @param tmpns
	 *            The list to save
	 */
	public void updateBatch(af_ArrayList tmpns) {
		/* ContentValues to hold the item. */
		ContentValues cvAdd = null;
		// One timestamp, in seconds, is shared by every row in the batch.
		long current_timestamp = System.currentTimeMillis() / 1000;

		for (int type : tmpns.keySet()) {
			for (af_Notification n : tmpns.get(type)) {
				cvAdd = new ContentValues();
				cvAdd.put("af_id", n.id);
				cvAdd.put("metadata", n.metadata);
				cvAdd.put("release_date", n.release_date);
				cvAdd.put("creation_date", current_timestamp);
				cvAdd.put("read", n.read);
				cvAdd.put("priority", n.priority);
				cvAdd.put("type", n.type);
				cvAdd.put("printCount", n.printCount);
				cvAdd.put("lastPrinted", n.lastPrinted);
				cvAdd.put("expiration_date", n.expiration_date);
				// af_id is the primary key, so inserting an existing notification throws. The
				// catch then updates that row with the same values, creation_date included.
				try {
					Log.i(TAG, "Added notification " + n.id + ":" + mDatabase.insertOrThrow("af_notifications", null, cvAdd));
				} catch (SQLException e) {
					Log.i(TAG, "Updated notification " + n.id + ":" + mDatabase.update("af_notifications", cvAdd, "af_id = ?", new String[] { String.valueOf(n.id) }));
				}
			}
		}

	}

	/**
	 * Set a notification in the DB as read
	 * 
	 * @param n
	 *            The notification to set as read
	 */
	public void setRead(af_Notification n) {
		ContentValues cvUpd = new ContentValues();
		if (n.dropToBottom) {
			// When dropToBottom is set, the stored priority becomes 999 at the same moment the row
			// is marked read.
			cvUpd.put("priority", 999);
		}
		cvUpd.put("read", 1);
		Log.i(TAG, "Updated notification " + n.id + ":" + mDatabase.update("af_notifications", cvUpd, "af_id=?", new String[] { n.id.toString() }));

	}

	/**
	 * Retrieve the notifications from the db
	 * 
	 * @param c
	 *            The Context
	 * @param onlyUnread
	 *            Retrieve only the unread ones
	 */
	public af_List getNotifications(Context c, boolean onlyUnread) {
		/* First, delete the elements out of date (every call) */
		int r = mDatabase.delete("af_notifications", "expiration_date != 0 AND expiration_date < " + System.currentTimeMillis() / 1000, null);
		Log.i(TAG, "[sql] DELETE from af_notifications WHERE expiration_date != 0 AND expiration_date < " + System.currentTimeMillis() / 1000);
		Log.i(TAG, "[" + r + "] rows was removed");

		// The trailing space lets the WHERE or ORDER BY clause append cleanly. The unread query
		// has no ordering.
		String sql = "select * from af_notifications ";
		if (onlyUnread) {
			sql += "WHERE read = 0";
		} else {
			sql += "ORDER BY release_date DESC";
		}
		return _getNotifications(c, sql);
	}

	/**
	 * Retrieve the notifications from the db with the provided SQL request
	 * 
	 * @param c
	 *            The Context
	 * @param sql
	 *            The SQL request for the SELECT * FROM...
	 */
	private af_List _getNotifications(Context c, String sql) {
		af_List nLists = null;

		/* Perform the request and cast the result in List<Notification> */
		Cursor cursor = mDatabase.rawQuery(sql, null);
		Log.i(TAG, "[sql] " + sql);

		/* Extract data from the cursor. */
		if (cursor != null) {
			nLists = new af_List();
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			af_Notification notification = null;
			while (!cursor.isAfterLast()) {
				notification = buildNotificationFromCursor(c, cursor);
				/* Skip rows whose metadata could not be restored */
				if (notification != null) {
					Log.i(TAG, "Found " + notification.id + " <" + notification.type + ">");
					nLists.add(notification);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}

		Log.i(TAG, "[" + nLists.size() + "] rows was found");
		return nLists;
	}

	private af_Notification buildNotificationFromCursor(Context c, Cursor cursor) {
		af_Notification notification = null;
		try {
			// The notification is rebuilt from its stored JSON, then the columns override read,
			// priority and print state. A JSONException gives null, and the row stays in the
			// table.
			String metadata = cursor.getString(cursor.getColumnIndex("metadata"));
			af_JSONNotifications json = new af_JSONNotifications(metadata);
			notification = json.getNotification(c);
			notification.metadata = metadata;
			notification.read = cursor.getInt(cursor.getColumnIndex("read")) == 0 ? false : true;
			notification.priority = cursor.getInt(cursor.getColumnIndex("priority"));
			notification.lastPrinted = cursor.getLong(cursor.getColumnIndex("lastPrinted"));
			notification.printCount = cursor.getInt(cursor.getColumnIndex("printCount"));
		} catch (JSONException e) {
			Log.e(TAG, "Failed to restore notification");
			notification = null;
		}
		return notification;
	}

	/**
	 * Log notification event for backend counting
	 * 
	 * @param n
	 *            The concerned notification or null
	 * @param event
	 *            The event to log
	 */
	public void setEvent(af_Notification n, String event) {
		ContentValues cvAdd = new ContentValues();
		// A null notification still logs the event, with null af_id and target_appid.
		cvAdd.put("af_id", n != null ? n.id : null);
		cvAdd.put("event", event);
		cvAdd.put("target_appid", (n != null && n.target_appid != null) ? n.target_appid : null);
		cvAdd.put("creation_date", System.currentTimeMillis() / 1000);

		Log.i(TAG, "Added Event " + (n != null ? n.id : "null") + ":" + mDatabase.insert("af_events", "id", cvAdd));

	}

	/**
	 * Retrieve the event list from the db
	 * 
	 * @return The array list of event
	 */
	public List<af_event> getEvents() {
		List<af_event> nEvents = null;

		/* Perform the request and cast the result in List<af_event> */
		Cursor cursor = mDatabase.rawQuery("select * from af_events", null);
		Log.i(TAG, "[sql] select * from af_events");

		/* Extract data from the cursor. */
		if (cursor != null) {
			nEvents = new ArrayList<af_event>();
			cursor.moveToFirst();
			af_event p = null;

			while (!cursor.isAfterLast()) {
				p = new af_event(cursor.getString(cursor.getColumnIndex("af_id")), cursor.getInt(cursor.getColumnIndex("event")), cursor.getLong(cursor.getColumnIndex("creation_date")),
						cursor.getString(cursor.getColumnIndex("target_appid")));

				nEvents.add(p);

				/* Index to the next one. */
				cursor.moveToNext();
			}
			cursor.close();
		}
		Log.i(TAG, "[" + nEvents.size() + "] rows was found");
		return nEvents;
	}

	/**
	 * Clear event table to avoid duplication of event and save database size
	 */
	public void clearEvents() {
		// The where clause "1" matches every row. Using it rather than null makes delete report
		// how many rows were removed.
		int r = mDatabase.delete("af_events", "1", null);
		Log.i(TAG, "[sql] DELETE FROM \"af_events\"");
		Log.i(TAG, "[" + r + "] rows was removed");

	}
}
