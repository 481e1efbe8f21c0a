/*
 * Stores size and type of each app widget in the appwidget table, keyed by the widget id, on top
 * of the shared SQLite peer base class. Besides the base class hooks it offers lookups by one id,
 * by several ids and by type, and a bulk delete that removes or keeps a given set of ids. Id lists
 * for these queries are built by appendIdList as a parenthesized, comma-separated SQL list.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.widget.AppWidgetData;
import de.rendavia.mticket.peer.NextSqlitePeer;

import java.util.Collections;
import java.util.List;

public class AppWidgetPeer extends NextSqlitePeer<AppWidgetData> {
    private static final String TAG = AppWidgetPeer.class.getSimpleName();

    public static final String TABLE_NAME = "appwidget";
    public static final String COLUMN_WIDGET_ID = "widget_id";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_TYPE = "type";
    public static final String[] ALL_COLUMNS = {
            COLUMN_WIDGET_ID,
            COLUMN_WIDTH,
            COLUMN_HEIGHT,
            COLUMN_TYPE
    };

    public AppWidgetPeer(Context context) {
        super(context);
    }

    /**
     * Takes the database provider explicitly; the one-argument form leaves that choice to the base
     * class.
     */
    public AppWidgetPeer(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected void addItemValues(ContentValues values, AppWidgetData item) {
        values.put(COLUMN_WIDGET_ID, item.getWidgetId());
        values.put(COLUMN_WIDTH, item.getWidth());
        values.put(COLUMN_HEIGHT, item.getHeight());
        values.put(COLUMN_TYPE, item.getType());
    }

    @Override
    protected void addConstraints(ContentValues values) {
        // nothing to do here
    }

    @Override
    protected String[] appendConstraints(StringBuilder sb) {
        return null;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyColumn() {
        return COLUMN_WIDGET_ID;
    }

    @Override
    protected String[] getAllColumns() {
        return ALL_COLUMNS;
    }

    /**
     * Reads at most one row, limited by the last query argument, and returns null when no widget
     * has that id. The cursor is closed by try-with-resources on both paths.
     */
    public AppWidgetData queryById(int widgetId) {
        try (Cursor cursor = getDatabaseProvider().getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS,
                COLUMN_WIDGET_ID + " == " + widgetId, null, null, null, null, "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return AppWidgetData.fromCursor(cursor);
        }
    }

    public List<AppWidgetData> queryByIds(int[] widgetIds) {
        // An empty array returns before an empty IN () list could be built.
        if (widgetIds.length <= 0) {
            return Collections.emptyList();
        }

        StringBuilder where = new StringBuilder();
        where.append(COLUMN_WIDGET_ID).append(" IN ");
        appendIdList(where, widgetIds);

        return queryList(where.toString(), null, null);
    }

    public List<AppWidgetData> queryByType(int type) {
        String where = COLUMN_TYPE + " == " + type;
        return queryList(where, null, null);
    }

    @Override
    protected AppWidgetData createItem(Cursor cursor) {
        return AppWidgetData.fromCursor(cursor);
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, AppWidgetData item) {
        sb.append(item.getWidgetId());
        return null;
    }

    @Override
    protected String[] appendPrimaryKeyList(StringBuilder sb, List<AppWidgetData> items) {
        for (AppWidgetData item : items) {
            sb.append(item.getWidgetId());
            sb.append(",");
        }

        sb.setLength(sb.length() - 1);
        return null;
    }

    /**
     * With invert false the listed widgets are deleted; with invert true every other widget is,
     * e.g. ids {3, 8} and invert true remove all rows except 3 and 8. Returns the number of
     * deleted rows.
     */
    public int deleteByIds(int[] widgetIds, boolean invert) {
        // An empty array deletes nothing and returns 0, for either value of invert.
        if (widgetIds.length <= 0) {
            return 0;
        }

        StringBuilder where = new StringBuilder();
        where.append(COLUMN_WIDGET_ID);
        if (invert) {
            where.append(" NOT IN ");
        } else {
            where.append(" IN ");
        }
        appendIdList(where, widgetIds);

        return getDatabaseProvider().getWritableDatabase().delete(TABLE_NAME, where.toString(), null);
    }

    /**
     * Appends each id followed by a comma, trims the last comma and closes the parenthesis: ids
     * {3, 8} become (3,8). Both callers pass only non-empty arrays.
     */
    private void appendIdList(StringBuilder sb, int[] ids) {
        sb.append("(");
        for (int id : ids) {
            sb.append(id);
            sb.append(",");
        }

        sb.setLength(sb.length() - 1);
        sb.append(")");
    }
}
