/*
 * Holds one home-screen widget's stored id, type and size, read from a database row by fromCursor.
 * Width and height can be changed later, while the id and type stay fixed.
 */
package de.rendavia.mticket.model.widget;

import android.database.Cursor;

import de.rendavia.mticket.model.BaseModel;

public class AppWidgetData extends BaseModel {
    private final int mWidgetId;
    private final int mType;
    private int mWidth;
    private int mHeight;

    public AppWidgetData(int widgetId, int width, int height, int type) {
        mWidgetId = widgetId;
        mWidth = width;
        mHeight = height;
        mType = type;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getType() {
        return mType;
    }

    /**
     * Reads each column by name, so the cursor must be positioned on a row that has widget_id,
     * width, height and type. For a missing column, getColumnIndex returns -1.
     */
    public static AppWidgetData fromCursor(Cursor cursor) {
        int widgetId = cursor.getInt(cursor.getColumnIndex("widget_id"));
        int width = cursor.getInt(cursor.getColumnIndex("width"));
        int height = cursor.getInt(cursor.getColumnIndex("height"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        return new AppWidgetData(widgetId, width, height, type);
    }
}
