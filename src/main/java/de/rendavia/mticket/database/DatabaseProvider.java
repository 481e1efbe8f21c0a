/*
 * Keeps the home-screen widget data in its own SQLite file, apart from the Room database file.
 * getInstance shares one helper, onCreate builds the widget and item tables on first open, and
 * onUpgrade rebuilds them when DATABASE_VERSION rises.
 */
package de.rendavia.mticket.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.rendavia.mticket.services.widget.AppWidgetItemPeer;
import de.rendavia.mticket.services.widget.AppWidgetPeer;

/**
 * The SQLite database of the home-screen widgets: the placed widgets and the items they show.
 */
public class DatabaseProvider extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mobileshop_widgets.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which discards all stored
     * widgets and items.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseProvider sInstance;

    public DatabaseProvider(final Context context) {
        // Only the application context is kept, because the helper can live on in the static
        // sInstance.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized stops two first callers from each building a helper. The constructor is still
     * public, so separate instances remain possible.
     */
    public static synchronized DatabaseProvider getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseProvider(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + AppWidgetPeer.TABLE_NAME + " ("
                + AppWidgetPeer.COLUMN_WIDGET_ID + " INTEGER PRIMARY KEY, "
                + AppWidgetPeer.COLUMN_WIDTH + " INTEGER, "
                + AppWidgetPeer.COLUMN_HEIGHT + " INTEGER, "
                + AppWidgetPeer.COLUMN_TYPE + " INTEGER)");
        // Item ids use AUTOINCREMENT and are never reused, while widget ids above are a plain
        // INTEGER PRIMARY KEY.
        db.execSQL("CREATE TABLE " + AppWidgetItemPeer.TABLE_NAME + " ("
                + AppWidgetItemPeer.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AppWidgetItemPeer.COLUMN_POSITION + " INTEGER, "
                + AppWidgetItemPeer.COLUMN_STATE + " INTEGER, "
                + AppWidgetItemPeer.COLUMN_TYPE + " INTEGER, "
                + AppWidgetItemPeer.COLUMN_OBJECT_IDENTIFIER + " TEXT, "
                + AppWidgetItemPeer.COLUMN_PRICE + " TEXT, "
                + AppWidgetItemPeer.COLUMN_TITLE + " TEXT, "
                + AppWidgetItemPeer.COLUMN_SUBTITLE + " TEXT, "
                + AppWidgetItemPeer.COLUMN_LOCNAME + " TEXT, "
                + AppWidgetItemPeer.COLUMN_DATA + " TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + AppWidgetPeer.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AppWidgetItemPeer.TABLE_NAME);
        onCreate(db);
    }
}
