/*
 * Opens or creates a private SQLite file named databaseName plus ".db" and brings its schema up to
 * currentVersion using SQL scripts stored as raw resources. prepare opens the file, then calls
 * createDatabase when the stored version is 0 and checkForUpdates otherwise. Both methods find
 * their scripts by resource name and record the reached version on the database, which the
 * subclasses share through the protected fields.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvatro.common.sqlite.SQLiteHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;

public class MDVDBHelper {

	protected SQLiteDatabase database;

	protected Context context;

	protected final int currentVersion;
	protected final String databaseName;

	public MDVDBHelper(Context context, String databaseName, int currentVersion) {
		super();
		this.context = context;
		this.databaseName = databaseName;
		this.currentVersion = currentVersion;
	}

	/**
	 * Applies update scripts one step at a time. For example, with stored version 2 and current
	 * version 4 it runs update_<name>_2_3 and then update_<name>_3_4, setting the version after
	 * each step. A step whose loaded SQL is null runs nothing but still advances the version. An
	 * exception ends the loop, leaving the version at the last completed step.
	 */
	protected void checkForUpdates() {
		int storedVersion = database.getVersion();

		if (storedVersion >= currentVersion) {
			return;
		}

		try {
			while (storedVersion < currentVersion) {
				int newVersionInt = storedVersion + 1;

				String sql = TextHelper.loadResToString(
						context.getResources().getIdentifier("update_" + databaseName + "_" + storedVersion + "_" + newVersionInt, "raw", context.getPackageName()),
						context);
				if (sql != null) {
					SQLiteHelper.executeStatements(database, sql);
				}
				database.setVersion(newVersionInt);

				storedVersion = newVersionInt;
			}
		} catch (Exception e) {
			Log.e("ProfileManager", "Update of database failed!");
		}
	}

	/**
	 * Stamps currentVersion only when the create script succeeds, so a later prepare will not run
	 * update scripts on a fresh schema. On a failed result or an exception, the database is closed
	 * and its file is deleted.
	 */
	protected void createDatabase() {
		// read create script and execute
		try {

			String sql = TextHelper.loadResToString(
					context.getResources().getIdentifier("create_" + databaseName, "raw", context.getPackageName()),
					context);
			boolean result = SQLiteHelper.executeStatements(database, sql);

			// set version if successful
			if (result) {
				database.setVersion(currentVersion);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Log.e("ProfileManager", "Could not create profile database!");
		database.close();
		context.deleteDatabase(databaseName + ".db");
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void prepare() {
		// Reset first so the field is null rather than stale if opening fails below.
		database = null;

		try {
			database = context.openOrCreateDatabase(databaseName + ".db", Context.MODE_PRIVATE, null);
		} catch (SQLiteException e) {
			MDVLogger.e("ProfileManager", e.getMessage(), e);
			Log.i("ProfileManager", "Could not access or create profile database!");
			return;
		}

		// check version and create or update
		if (database.getVersion() == 0) {
			// A newly created SQLite file reports user version 0, so only a database that was
			// never stamped gets the create script.
			createDatabase();
		} else {
			checkForUpdates();
		}
	}

}
