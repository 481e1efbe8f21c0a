/*
 * Implements CreditInfoDao on a Room database for the `credit` table. insertAll writes a whole
 * list inside one transaction, and deleteAll empties the table. getAll returns a Flow that reruns
 * a full SELECT whenever Room reports a change to `credit`. Both writes run through
 * CoroutinesRoom.execute as suspending calls, so callers get their result through the
 * continuation. The constructor builds the insertion adapter and the delete statement once, and
 * each call reuses them. The query object in getAll lives as long as the Flow's callable.
 */
package de.rendavia.mticket.buyticket.credit;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.rendavia.mticket.model.credit.CreditInfoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class CreditInfoDao_Impl implements CreditInfoDao {
    /**
     * The one database that all three operations use; each write begins and ends its transaction
     * on it.
     */
    private final RoomDatabase db;
    private final EntityInsertionAdapter<CreditInfoEntity> insertionAdapter;
    private final SharedSQLiteStatement deleteAllStatement;

    public CreditInfoDao_Impl(final RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<CreditInfoEntity>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            protected String createQuery() {
                // nullif(?, 0) stores an id of 0 as NULL instead of a literal 0, while any other
                // id is inserted as given, e.g. 7 stays 7. Under OR ABORT a constraint conflict
                // aborts this statement and the insert throws.
                return "INSERT OR ABORT INTO `credit` (`id`,`product_identifier`,`name`,`description`,`credit_text`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            protected void bind(SupportSQLiteStatement supportSQLiteStatement, CreditInfoEntity creditInfoEntity) {
                // Bind indices follow the column order of the INSERT above: 1 id, 2
                // product_identifier, 3 name, 4 description, 5 credit_text. Only
                // product_identifier is checked for null here.
                supportSQLiteStatement.bindLong(1, creditInfoEntity.getId());
                if (creditInfoEntity.getProductIdentifier() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, creditInfoEntity.getProductIdentifier());
                }
                supportSQLiteStatement.bindString(3, creditInfoEntity.getName());
                supportSQLiteStatement.bindString(4, creditInfoEntity.getDescription());
                supportSQLiteStatement.bindString(5, creditInfoEntity.getCreditText());
            }
        };
        // The single DELETE statement is acquired and released per call, so the same compiled
        // statement is reused across deleteAll calls.
        this.deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM credit";
            }
        };
    }

    @Override // de.rendavia.mticket.buyticket.credit.CreditInfoDao
    public Object insertAll(final List<CreditInfoEntity> list, Continuation<? super Unit> continuation) {
        // The true flag runs the callable on Room's transaction path and suspends the caller until
        // it returns. The explicit transaction makes the list atomic: if any row throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row already
        // written. An empty list simply commits nothing.
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                CreditInfoDao_Impl.this.db.beginTransaction();
                try {
                    CreditInfoDao_Impl.this.insertionAdapter.insert(list);
                    CreditInfoDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CreditInfoDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // de.rendavia.mticket.buyticket.credit.CreditInfoDao
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The statement is acquired outside the transaction and released in the outer
                // finally, so it is handed back even when the delete or the commit throws.
                SupportSQLiteStatement acquire = CreditInfoDao_Impl.this.deleteAllStatement.acquire();
                try {
                    CreditInfoDao_Impl.this.db.beginTransaction();
                    try {
                        // The number of deleted rows is discarded; the caller only learns that the
                        // call finished.
                        acquire.executeUpdateDelete();
                        CreditInfoDao_Impl.this.db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        CreditInfoDao_Impl.this.db.endTransaction();
                    }
                } finally {
                    CreditInfoDao_Impl.this.deleteAllStatement.release(acquire);
                }
            }
        }, continuation);
    }

    @Override // de.rendavia.mticket.buyticket.credit.CreditInfoDao
    public Flow<List<CreditInfoEntity>> getAll() {
        // The query, with zero bind arguments, is acquired once when the Flow is created, not once
        // per emission. Every rerun of the callable reuses it.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM credit", 0);
        // false means the read runs without a transaction. The table array tells Room which
        // invalidations trigger a new query, so writes through insertAll or deleteAll lead to a
        // fresh list.
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"credit"}, new Callable<List<CreditInfoEntity>>() {
            @Override // java.lang.Object
            protected void finalize() {
                acquire.release();
            }

            @Override // java.util.concurrent.Callable
            public List<CreditInfoEntity> call() throws Exception {
                Cursor query = DBUtil.query(CreditInfoDao_Impl.this.db, acquire, false, null);
                try {
                    // Columns are found by name on each run, so the column order of SELECT * does
                    // not matter; a missing column throws.
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "product_identifier");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "name");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "description");
                    int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "credit_text");
                    // The list is sized to the row count, so an empty table yields an empty list
                    // rather than null.
                    ArrayList<CreditInfoEntity> arrayList = new ArrayList<>(query.getCount());
                    while (query.moveToNext()) {
                        // Only product_identifier is tested for SQL NULL; the other four columns
                        // are read directly.
                        arrayList.add(new CreditInfoEntity(query.getLong(columnIndexOrThrow), query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2), query.getString(columnIndexOrThrow3), query.getString(columnIndexOrThrow4), query.getString(columnIndexOrThrow5)));
                    }
                    return arrayList;
                } finally {
                    query.close();
                }
            }
        });
    }

    /**
     * The DAO uses no type converters, so Room receives an empty list.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
