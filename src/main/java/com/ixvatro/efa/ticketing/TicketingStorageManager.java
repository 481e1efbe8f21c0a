/*
 * Keeps one SQLite database in which each storage backend records how many of its update scripts
 * have already run, and brings a backend up to date when it registers. The constructor opens the
 * database through the inner helper, which creates the TicketingSystems table the first time the
 * file is created. registerStorageBackend reads or inserts the backend's row, calls
 * TicketingStorage.update from the stored count and writes the new count back, all inside one
 * transaction. getDatabase hands out the same open database. The dump methods log table contents
 * for debugging, and teardown closes the database for every caller.
 */
package com.ixvatro.efa.ticketing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.HashMap;
import java.util.Map;

/**
 *  The TicketingStorageManager manages the update process of each storage backend. It simply takes a {@link TicketingStorage}
 *  object and asks for possible updates. This manger tracks how many updates for each backend class has already been run and executes were it left off
 *
 */
public class TicketingStorageManager {

    private static final int DB_VERSION = 1;
	private static final String LOG_TAG = "StorageManager";
	public static final String DB_NAME = "ticketing.db";
	
	SQLiteOpenHelper openHelper;
	SQLiteDatabase database;
    Context context;
	
	private final String TABLE_NAME = "TicketingSystems";
	/**
	 * One row per backend: name is the backend's class name and is unique, and version is the
	 * number of update scripts already run for it. getRegisteredStorageBackends reads columns 1
	 * and 2 by position, so this column order matters.
	 */
	String scheme = "create table "+ TABLE_NAME + "(_id integer primary key autoincrement, name text unique not null, version integer not null)";
	
	public TicketingStorageManager(Context c) {
		openHelper = new TicketingOpenHelper(c, DB_NAME, null, DB_VERSION);
		// Opening the database writable here runs onCreate on a fresh file, so the table exists
		// before any other method uses it.
		database = openHelper.getWritableDatabase();
        context = c;
	}
	
	public void dumpDatabase() {
		// Lists every table in sqlite_master, sorted by name, and logs each one in turn.
		Cursor c = database.query("sqlite_master", new String[] {"name"}, "type = ?", new String[] {"table"}, null, null, "name");
		
		while(c.moveToNext()) {
			final String tablename = c.getString(0);
			dumpTable(tablename);
		}
		
		c.close();
	}
	
	public void dumpTable(String tablename) {
		String query = "select * from " + tablename;
		
		Cursor c = database.rawQuery(query, null);
		
		StringBuffer sb = new StringBuffer();
		MDVLogger.d(LOG_TAG, "------------------------ " + tablename + " ------------------");

		// The header line of column names is built before the rows, so each logged row lines up
		// with this order.
		for(int i = 0; i < c.getColumnCount(); i++) {
			
			sb.append(c.getColumnName(i)).append(" ");
		}
		
		MDVLogger.d(LOG_TAG, sb.toString());
		
		while(c.moveToNext()) {
			MDVLogger.d(LOG_TAG, rowToString(c));
		}
		
		c.close();
	}
	
	class TicketingOpenHelper extends SQLiteOpenHelper {

		public TicketingOpenHelper(final Context context, final String name,
								   final SQLiteDatabase.CursorFactory factory, final int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(scheme);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//nothing to do here yet
		}
		
	}

    public Context getContext() {
        return context;
    }

    public SQLiteDatabase getDatabase() {
		return database;
	}
	
	public Map<String, Integer> getRegisteredStorageBackends() {
		Map<String, Integer> storageBackends = new HashMap<>();
		
		database.beginTransaction();
		
		Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
		
		while(c.moveToNext()) {
			// By the scheme's column order, column 1 is the name and column 2 is the version,
			// giving a map from backend class name to the number of scripts run.
			storageBackends.put(c.getString(1), c.getInt(2));
		}
		
		c.close();
		
		database.setTransactionSuccessful();
		database.endTransaction();
		
		return storageBackends;
	}

    /**
     * Takes a TicketingStorage and runs all possible updates. The updates are executed in order, starting where
     * the last registration of the same backend class left off.
     * @param storeBackend
     * @throws TicketingStorageException
     */
	public void registerStorageBackend(final TicketingStorage storeBackend) throws TicketingStorageException {
		database.beginTransaction();
		
		// The fully qualified class name is the key, so two instances of the same class share one
		// version counter.
		final String sstorageBackendClass = storeBackend.getClass().getName();
		int version = 0;
		
		Cursor c = database.rawQuery("select * from " + TABLE_NAME + " where name = ?", new String[] {sstorageBackendClass});
		final int count = c.getCount();
		c.close();
		
		// A backend seen for the first time gets a row with version 0, so all of its scripts run
		// starting from index 0.
		if(count == 0) {
			ContentValues cv = new ContentValues();
			cv.put("name", sstorageBackendClass);
			cv.put("version", 0);
			
			database.insert(TABLE_NAME, null, cv);
		} else {
			c = database.query(TABLE_NAME, new String[]{"version"}, "name = ?", new String[]{sstorageBackendClass}, null, null, null);
			
			c.moveToFirst();
			version = c.getInt(c.getColumnIndex("version"));
			c.close();
		}
		
		int newVersion;
		try {
			// update returns the total script count, which becomes the stored version. For
			// example, stored 2 with 5 scripts runs indexes 2 to 4 and stores 5.
			newVersion = storeBackend.update(version);
		} catch (TicketingStorageException e) {
			// When a script fails while the transaction is open, ending it without marking it
			// successful rolls back the new row and any script already run through this database,
			// and the exception is thrown on.
			if(database.inTransaction()) {
				database.endTransaction();
				throw e;
			}
			newVersion = 0;
		}

		if(version != newVersion) {
			ContentValues cv = new ContentValues();
			cv.put("version", newVersion);
			
			database.update(TABLE_NAME, cv, "name = ?", new String[] {sstorageBackendClass});
		}
		
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	private String rowToString(Cursor c) {
		StringBuffer sb = new StringBuffer();
		

		for(int i = 0; i < c.getColumnCount(); i++) {
			String colValue = c.getString(i);
			// Values longer than 40 characters are cut to their first 39, and null values print as
			// the text null.
			if(colValue != null && colValue.length() > 40) {
				colValue = colValue.substring(0, 39);
			}
			sb.append("" + colValue).append("|\t|");
		}
		
		return sb.toString();
	}
	
	public void teardown() {
		database.close();
	}
}
