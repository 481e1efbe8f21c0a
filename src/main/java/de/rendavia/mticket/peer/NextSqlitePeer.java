package de.rendavia.mticket.peer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores items of one type in a table of a SQLite database. A subclass maps its items to rows
 * and may restrict every query and delete to the rows matching its constraints.
 */
public abstract class NextSqlitePeer<T> {

    private final DatabaseProvider mDatabaseProvider;

    protected NextSqlitePeer(final Context context) {
        this(context, DatabaseProvider.getInstance(context));
    }

    protected NextSqlitePeer(final Context context, final DatabaseProvider databaseProvider) {
        mDatabaseProvider = databaseProvider;
    }

    protected DatabaseProvider getDatabaseProvider() {
        return mDatabaseProvider;
    }

    protected abstract void addItemValues(ContentValues values, T item);

    protected abstract T createItem(Cursor cursor);

    protected abstract String getTableName();

    protected abstract String getPrimaryKeyColumn();

    protected abstract String[] getAllColumns();

    /** Appends the item's primary key value; returns the arguments of its placeholders, if any. */
    protected abstract String[] appendPrimaryKeyValue(StringBuilder sb, T item);

    protected abstract String[] appendPrimaryKeyList(StringBuilder sb, List<T> items);

    /** Adds the values every row of this peer carries. */
    protected abstract void addConstraints(ContentValues values);

    /** Appends the condition every row of this peer meets, or nothing; returns its arguments. */
    protected abstract String[] appendConstraints(StringBuilder sb);

    /** Hands the row id of an inserted item to it. */
    protected void insertedId(T item, long id) {
    }

    /**
     * Inserts the item, replacing the row with its primary key.
     *
     * @return the row id
     */
    public long insert(final T item) {
        return insert(mDatabaseProvider.getWritableDatabase(), item);
    }

    private long insert(final SQLiteDatabase db, final T item) {
        final ContentValues values = new ContentValues();
        addItemValues(values, item);
        addConstraints(values);
        final long id = db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        insertedId(item, id);
        return id;
    }

    /**
     * Replaces this peer's rows by the items.
     */
    public void replaceList(final List<T> items) {
        final SQLiteDatabase db = mDatabaseProvider.getWritableDatabase();
        db.beginTransaction();
        try {
            deleteAll(db, null, true);
            for (T item : items) {
                insert(db, item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows matching the condition (all rows when it is null), within this peer's
     * constraints when {@code withConstraints} is set.
     *
     * @return the number of deleted rows
     */
    public int deleteAll(final String where, final boolean withConstraints) {
        return deleteAll(mDatabaseProvider.getWritableDatabase(), where, withConstraints);
    }

    private int deleteAll(final SQLiteDatabase db, final String where, final boolean withConstraints) {
        final StringBuilder selection = new StringBuilder();
        final String[] args = withConstraints ? appendConstraints(selection) : null;
        if (where != null) {
            if (selection.length() > 0) {
                selection.insert(0, "(").append(") AND ");
            }
            selection.append("(").append(where).append(")");
        }
        return db.delete(getTableName(), selection.length() == 0 ? null : selection.toString(), args);
    }

    /**
     * The items of the rows matching the condition (all rows when it is null), within this
     * peer's constraints when {@code withConstraints} is set, in the given order.
     */
    public List<T> queryAll(final String where, final boolean withConstraints, final String orderBy) {
        if (withConstraints) {
            return queryList(where, null, orderBy);
        }
        final List<T> items = new ArrayList<>();
        try (Cursor cursor = mDatabaseProvider.getReadableDatabase().query(getTableName(), getAllColumns(),
                where, null, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                items.add(createItem(cursor));
            }
        }
        return items;
    }

    /**
     * The items of the rows matching the condition and this peer's constraints.
     */
    protected List<T> queryList(final String where, final String[] whereArgs, final String orderBy) {
        final StringBuilder selection = new StringBuilder();
        final String[] constraintArgs = appendConstraints(selection);
        final List<String> args = new ArrayList<>();
        if (constraintArgs != null) {
            java.util.Collections.addAll(args, constraintArgs);
        }
        if (where != null) {
            if (selection.length() > 0) {
                selection.insert(0, "(").append(") AND ");
            }
            selection.append("(").append(where).append(")");
            if (whereArgs != null) {
                java.util.Collections.addAll(args, whereArgs);
            }
        }
        final List<T> items = new ArrayList<>();
        try (Cursor cursor = mDatabaseProvider.getReadableDatabase().query(getTableName(), getAllColumns(),
                selection.length() == 0 ? null : selection.toString(), args.isEmpty() ? null : args.toArray(new String[0]),
                null, null, orderBy)) {
            while (cursor.moveToNext()) {
                items.add(createItem(cursor));
            }
        }
        return items;
    }
}
