package com.ixvatro.common.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;

public class SQLiteHelper {

	/**
	 * Creates database schema in an empty database.
	 * 
	 * @param database
	 *            Opened and empty database
	 * @param context
	 *            Android context for reading assets
	 * @param databaseName
	 *            Name of the newly created database (without '.db' extension).
	 * @param newestVersion
	 *            Version number which will be set to the database
	 *            after schema has been created.
	 */
	public static void createDatabaseSchema(final SQLiteDatabase database, final Context context, final String databaseName, final int newestVersion) {
		// isCreated stays false when the asset cannot be read, so an exception also leads to the
		// delete below.
		boolean isCreated = false;
		try {
			String createSql = TextHelper.readAssetTextFile(context, "create_" + databaseName + ".sql");
			isCreated = executeStatements(database, createSql);
			if (isCreated) {
				// The version is set only after every statement has been committed. A database
				// left at version 0 gets its schema created again on the next open.
				database.setVersion(newestVersion);
				return;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		// This is reached on a failed statement or an exception. The file is deleted so the next
		// open starts from an empty version-0 database.
		Log.e("SQLiteHelper", "Could not create database '" + databaseName + "'!");
		// The database file was opened with the '.db' extension.
		context.deleteDatabase(databaseName + ".db");
	}

	/**
	 * Executes all statements (separated with semicolons) in a given string
	 * within a transaction.
	 * 
	 * @param database
	 *            Database in which statements should get executed.
	 * @param sql
	 *            Concatenated SQL statements.
	 * @return <code>true</code> if all statements have been executed,
	 *         <code>false</code> if there was an error.
	 */
	public static boolean executeStatements(SQLiteDatabase database, String sql) {
		boolean successful = true;
		try {
			database.beginTransaction();
			// Every semicolon splits the text, so statements must not contain semicolons inside
			// literals or trigger bodies. For example, "CREATE TABLE a(x);CREATE TABLE b(y);"
			// gives two statements, because String.split drops the trailing empty piece.
			String[] statements = sql.trim().split(";");
			for (int i = 0; i < statements.length; i++) {
				database.execSQL(statements[i]);
			}
			successful = true;
			database.setTransactionSuccessful();

			Log.i("ProfileDBHelper", "Statements successfully executed!");
		} catch (Exception e) {
			Log.e("ProfileDBHelper", "Statements could not be executed and will be rolled back: " + e.toString());
			successful = false;
		}
		// This runs on both paths. The statements are committed only if setTransactionSuccessful
		// was reached; otherwise all of them are rolled back together.
		database.endTransaction();
		return successful;
	}

	public static SQLiteDatabase openAndUpdateDatabase(Context context,
			String databaseName, int newestVersion) {
		SQLiteDatabase profileDB = null;
		try {
			// The ".db" suffix is added here. createDatabaseSchema deletes the file using the same
			// suffix.
			profileDB = context.openOrCreateDatabase(databaseName + ".db",
					Context.MODE_PRIVATE, null);
		} catch (SQLiteException e) {
			MDVLogger.e("ProfileDBHelper", e.getMessage(), e);
			Log.i("ProfileDBHelper", "Could not access or create database '"
					+ databaseName + "'!");
			// Callers get null when the file cannot be opened or created.
			return null;
		}

		// SQLite reports user_version 0 for a newly created file.
		if (profileDB.getVersion() == 0) {
			// We have a version-0-database, thus let's create our schema
			createDatabaseSchema(profileDB, context, databaseName, newestVersion);
		} else {
			// check if we can update
			updateToNewestDatabaseVersion(profileDB, context, databaseName, newestVersion);
		}
		return profileDB;
	}
	
	/**
	 * Updates database if needed.
	 * It will try to find update files named "update_databaseName_version1_version2.sql"
	 * for each new version consecutively until the newest version has been reached.
	 * 
	 * @param database Database to update.
	 * @param context Current android application context.
	 * @param databaseName Name of this database without file extension (.db).
	 * @param newestVersion Version up to which update files are applied.
	 */
	public static void updateToNewestDatabaseVersion(SQLiteDatabase database,
			final Context context, String databaseName, final int newestVersion) {
		// The update steps run one at a time. From version 2 to 4, it reads update_x_2_3.sql and
		// then update_x_3_4.sql. This method never calls setVersion, so the stored version changes
		// only through statements inside those files.
		int oldVersion = database.getVersion();
		// Apply any updates...
		if (oldVersion < newestVersion) {
			// there is some update
			while (oldVersion < newestVersion) {
				try {
					String fileName = "update_" + databaseName + "_"
							+ oldVersion + "_" + (oldVersion + 1) + ".sql";
					// read update file and apply it
					String updateStatements = TextHelper.readAssetTextFile(
							context, fileName);
					if (!executeStatements(database, updateStatements)) {
						Log.e("ProfileDBHelper", "Update of database '"
								+ databaseName + "' failed!");
						break;
					}
				} catch (Exception e) {
					Log.e("ProfileDBHelper", "Update of database '"
							+ databaseName + "' failed!");
					// A missing or unreadable file stops the chain at that version.
					break;
				}
				oldVersion++;
			}
		}
	}
}
