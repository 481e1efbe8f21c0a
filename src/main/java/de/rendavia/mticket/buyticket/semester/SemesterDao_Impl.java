/*
 * Stores and reads rows of the semester table through a Room database. Each DAO method hands a
 * Callable to CoroutinesRoom.execute together with the caller's Continuation, and the Callable
 * does the SQL work. The two write paths run inside a transaction. The two read paths turn every
 * cursor row into a SemesterEntity. The insertion adapter and the delete statement are built once
 * in the constructor, and every method shares the single RoomDatabase held in __db.
 */
package de.rendavia.mticket.buyticket.semester;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.rendavia.mticket.model.semester.SemesterEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SemesterDao_Impl implements SemesterDao {
    // Database that every statement, query and transaction in this class runs against; the
    // constructor supplies it and it never changes afterwards.
    private final RoomDatabase __db;

    // Reusable INSERT that binds one SemesterEntity per row. Because the conflict mode is ABORT, a
    // row that breaks a table constraint throws instead of being skipped or replaced.
    private final EntityInsertionAdapter<SemesterEntity> __insertionAdapterOfSemesterEntity;

    // Cached DELETE statement shared by all callers. It must be acquired before each use and
    // released afterwards so it can be handed out again.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SemesterDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSemesterEntity = new EntityInsertionAdapter<SemesterEntity>(__db) {
            @Override
            protected String createQuery() {
                // The column order here fixes the bind indexes 1 to 5 used in bind below, so the
                // two lists must change together.
                return "INSERT OR ABORT INTO `semester` (`semester_id`,`semester_type`,`name`,`begin`,`end`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement, final SemesterEntity value) {
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getSemesterType());
                // The name is bound as a string. A null name is not turned into SQL NULL, because
                // the platform's string binding throws on null.
                statement.bindString(3, value.getName());
                statement.bindLong(4, value.getBegin());
                statement.bindLong(5, value.getEnd());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM semester";
                return _query;
            }
        };
    }

    // Inserts the whole list in one transaction. If any row fails, the exception skips
    // setTransactionSuccessful, so endTransaction rolls back every row of the batch. An empty list
    // commits an empty transaction. The true argument tells CoroutinesRoom the work runs in a
    // transaction.
    @Override
    public Object insertAll(final List<SemesterEntity> semesters,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfSemesterEntity.insert(semesters);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired outside the transaction, and the outer finally
                // releases it even when the delete or the commit throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        // Removes every row. The count of deleted rows that executeUpdateDelete
                        // returns is ignored.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, $completion);
    }

    // Returns every semester row as a new list, which is empty rather than null when the table has
    // no rows. The query takes no arguments, so the statement is acquired with zero bind slots.
    @Override
    public Object getAll(final Continuation<? super List<SemesterEntity>> $completion) {
        final String _sql = "SELECT * FROM semester";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SemesterEntity>>() {
            @Override
            public List<SemesterEntity> call() throws Exception {
                // The false argument keeps the cursor as returned by the query rather than
                // requesting a copy of it.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name once before the loop. A renamed or
                    // missing column throws here, before any row is read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "semester_id");
                    final int _cursorIndexOfSemesterType = CursorUtil.getColumnIndexOrThrow(_cursor, "semester_type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfBegin = CursorUtil.getColumnIndexOrThrow(_cursor, "begin");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    // The list is sized to the row count up front. The loop then fills it in
                    // cursor order, which this query leaves to SQLite because it has no ORDER BY.
                    final List<SemesterEntity> _result = new ArrayList<SemesterEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final int _tmpSemesterType;
                        _tmpSemesterType = _cursor.getInt(_cursorIndexOfSemesterType);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final long _tmpBegin;
                        _tmpBegin = _cursor.getLong(_cursorIndexOfBegin);
                        final long _tmpEnd;
                        _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
                        // The constructor arguments follow the order id, type, name, begin, end,
                        // matching the entity's getters used in bind.
                        _result.add(new SemesterEntity(_tmpId,_tmpSemesterType,_tmpName,_tmpBegin,_tmpEnd));
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the pooled statement released even if mapping
                    // throws. The statement must not be used after release.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Same mapping as getAll, restricted to one type. For example, semesterType 2 binds 2 to the
    // single placeholder and returns only the rows whose semester_type equals 2.
    @Override
    public Object getSemesterByType(final int semesterType,
            final Continuation<? super List<SemesterEntity>> $completion) {
        final String _sql = "SELECT * FROM semester WHERE semester_type = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // SQLite bind indexes start at 1, so the only placeholder is index 1.
        int _argIndex = 1;
        _statement.bindLong(_argIndex, semesterType);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SemesterEntity>>() {
            @Override
            public List<SemesterEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "semester_id");
                    final int _cursorIndexOfSemesterType = CursorUtil.getColumnIndexOrThrow(_cursor, "semester_type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfBegin = CursorUtil.getColumnIndexOrThrow(_cursor, "begin");
                    final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
                    final List<SemesterEntity> _result = new ArrayList<SemesterEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final int _tmpSemesterType;
                        _tmpSemesterType = _cursor.getInt(_cursorIndexOfSemesterType);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final long _tmpBegin;
                        _tmpBegin = _cursor.getLong(_cursorIndexOfBegin);
                        final long _tmpEnd;
                        _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
                        _result.add(new SemesterEntity(_tmpId,_tmpSemesterType,_tmpName,_tmpBegin,_tmpEnd));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // This DAO declares no type converters, so an empty list is returned.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
