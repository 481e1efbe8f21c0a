/*
 * Maps widget items to and from rows of the widgetitem table for the shared SQLite peer base
 * class. Writing goes through addItemValues, which picks what goes into the object identifier
 * column from the item type; reading rebuilds items from a cursor through AppWidgetItem. Primary
 * keys are numeric ids written straight into SQL text, and insertedId hands a newly inserted row's
 * id back to its item.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.peer.NextSqlitePeer;

import java.util.List;

public class AppWidgetItemPeer extends NextSqlitePeer<AppWidgetItem> {
    public static final String TABLE_NAME = "widgetitem";
    public static final String COLUMN_ID = "_ID";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_OBJECT_IDENTIFIER = "object_identifier";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SUBTITLE = "subtitle";
    public static final String COLUMN_LOCNAME = "locname";
    public static final String COLUMN_DATA = "data";

    /**
     * Marks an item that has no row yet; such an item's id is not written, so the values passed on
     * do not set the key column themselves.
     */
    public static final long NO_ID = -1L;

    public static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_POSITION,
            COLUMN_STATE,
            COLUMN_TYPE,
            COLUMN_OBJECT_IDENTIFIER,
            COLUMN_PRICE,
            COLUMN_TITLE,
            COLUMN_SUBTITLE,
            COLUMN_LOCNAME,
            COLUMN_DATA,
    };

    public AppWidgetItemPeer(Context context) {
        super(context);
    }

    @Override
    protected void addItemValues(ContentValues values, AppWidgetItem item) {
        if (item.getId() != NO_ID) {
            values.put(COLUMN_ID, item.getId());
        }
        values.put(COLUMN_POSITION, item.getPosition());
        values.put(COLUMN_STATE, item.getState());
        values.put(COLUMN_TYPE, item.getType());
        // type 2: favorite, type 3: personal top seller, otherwise a product
        if (item.getType() == 2) {
            values.put(COLUMN_OBJECT_IDENTIFIER, item.getFavoriteId());
        } else if (item.getType() == 3) {
            values.put(COLUMN_OBJECT_IDENTIFIER, item.getPersonalTopSellerId());
        } else {
            // Any type other than 2 or 3 needs a product identifier, stored as its serialized JSON
            // text.
            values.put(COLUMN_OBJECT_IDENTIFIER, item.getProductIdentifier().getSerializedJsonString());
        }
        values.put(COLUMN_PRICE, item.getPrice());
        values.put(COLUMN_TITLE, item.getTitle());
        values.put(COLUMN_SUBTITLE, item.getSubtitle());
        values.put(COLUMN_DATA, item.getDataString());
    }

    @Override
    protected AppWidgetItem createItem(Cursor cursor) {
        return AppWidgetItem.fromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyColumn() {
        return COLUMN_ID;
    }

    @Override
    protected String[] getAllColumns() {
        return ALL_COLUMNS;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, AppWidgetItem item) {
        // The id goes into the SQL text itself, so null is returned instead of an argument array.
        sb.append(item.getId());
        return null;
    }

    @Override
    protected String[] appendPrimaryKeyList(StringBuilder sb, List<AppWidgetItem> items) {
        for (AppWidgetItem item : items) {
            sb.append(item.getId()).append(",");
        }

        // Drops the comma after the last id; items with ids 4 and 7 give 4,7.
        sb.setLength(sb.length() - 1);
        return null;
    }

    /**
     * No column values are added beyond those from addItemValues.
     */
    @Override
    protected void addConstraints(ContentValues values) {
        // nothing to do here
    }

    @Override
    protected String[] appendConstraints(StringBuilder sb) {
        return null;
    }

    /**
     * Stores the given id on the item, so an item written with NO_ID afterwards carries its real
     * key.
     */
    @Override
    protected void insertedId(AppWidgetItem appWidgetItem, long id) {
        appWidgetItem.setId(id);
    }
}
