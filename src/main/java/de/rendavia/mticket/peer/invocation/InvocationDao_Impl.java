/*
 * Implements InvocationDao over a RoomDatabase with three statements on the invocation table: an
 * insertion adapter that writes one InvocationEventEntity, a shared delete that trims the table to
 * its newest entries, and a query that reads every row newest first. Both writes are suspending
 * calls run through CoroutinesRoom.execute, each inside its own transaction. getAll instead
 * returns a Flow that re-runs the query whenever the invocation table changes. Nothing here chains
 * insert to the trim, so the table keeps every inserted row until deleteRowsOverLimit is called.
 */
package de.rendavia.mticket.peer.invocation;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings("unchecked")
public final class InvocationDao_Impl implements InvocationDao {
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused by every insert; it compiles the INSERT below and binds one
   * entity's fields into it.
   */
  private final EntityInsertionAdapter<InvocationEventEntity> __insertionAdapterOfInvocationEventEntity;

  /**
   * Shared statement that is acquired and released around each trim, so concurrent callers do not
   * bind into the same compiled statement at once.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRowsOverLimit;

  public InvocationDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInvocationEventEntity = new EntityInsertionAdapter<InvocationEventEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order here must match the bind indices 1 to 6 below, and OR REPLACE makes a
        // row that clashes on a unique or primary key replace the old row instead of failing.
        return "INSERT OR REPLACE INTO `invocation` (`time`,`kind`,`method`,`args`,`result`,`exception`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt,
          final InvocationEventEntity value) {
        stmt.bindLong(1, value.getTime());
        stmt.bindLong(2, value.getKind());
        stmt.bindString(3, value.getMethod());
        stmt.bindString(4, value.getArgs());
        stmt.bindString(5, value.getResult());
        // Exception is the only column given a null check; its null case goes to bindNull, so it
        // reads back as null in getAll.
        if (value.getException() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getException());
        }
      }
    };
    this.__preparedStmtOfDeleteRowsOverLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With 30 rows of distinct times, the subquery yields the 25 largest times and the 5
        // oldest rows are deleted. Rows that share a time with a kept row also stay, so more than
        // 25 rows can survive when times repeat, and with 25 rows or fewer nothing is deleted.
        final String _query = "DELETE FROM invocation WHERE time NOT IN (SELECT time FROM invocation ORDER BY time DESC LIMIT 25)";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final InvocationEventEntity invocationEventEntity,
      final Continuation<? super Unit> continuation) {
    // The true flag tells CoroutinesRoom the block is transactional. setTransactionSuccessful must
    // run before endTransaction, or the insert is rolled back when an exception skips it.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfInvocationEventEntity.insert(invocationEventEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteRowsOverLimit(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is released in the outer finally, so it returns to the shared slot even if
        // beginning the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRowsOverLimit.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteRowsOverLimit.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<InvocationEventEntity>> getAll() {
    final String _sql = "SELECT * FROM invocation ORDER BY time DESC";
    // Zero bind arguments, because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the read runs outside a transaction. The table array is what the Flow watches,
    // and each change to invocation re-runs call and emits a fresh list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"invocation"}, new Callable<List<InvocationEventEntity>>() {
      @Override
      public List<InvocationEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfArgs = CursorUtil.getColumnIndexOrThrow(_cursor, "args");
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfException = CursorUtil.getColumnIndexOrThrow(_cursor, "exception");
          // The list is pre-sized to the cursor's row count, so an empty table yields an empty
          // list rather than null.
          final List<InvocationEventEntity> _result = new ArrayList<InvocationEventEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            final int _tmpKind;
            _tmpKind = _cursor.getInt(_cursorIndexOfKind);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final String _tmpArgs;
            _tmpArgs = _cursor.getString(_cursorIndexOfArgs);
            final String _tmpResult;
            _tmpResult = _cursor.getString(_cursorIndexOfResult);
            final String _tmpException;
            // Only the exception column is checked for NULL, which mirrors the bindNull branch in
            // the insert adapter.
            if (_cursor.isNull(_cursorIndexOfException)) {
              _tmpException = null;
            } else {
              _tmpException = _cursor.getString(_cursorIndexOfException);
            }
            final InvocationEventEntity _item = new InvocationEventEntity(_tmpTime,_tmpKind,_tmpMethod,_tmpArgs,_tmpResult,_tmpException);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is shared by every re-run of call, so it is released only when this
      // callable is finalized, not after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Empty because every entity column maps directly to long, int or String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
