package de.rendavia.mticket.database

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/**
 * The few operations the hand-written DAO implementations share: a query mapped row by row, a
 * query as a Flow that Room re-runs when its tables change, and a write statement.
 */
internal object DaoSupport {

    fun <T> query(db: RoomDatabase, sql: String, args: Array<out Any?>, map: (Cursor) -> T): List<T> {
        db.query(SimpleSQLiteQuery(sql, args)).use { cursor ->
            val result = ArrayList<T>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(map(cursor))
            }
            return result
        }
    }

    suspend fun <T> queryAsync(db: RoomDatabase, sql: String, args: Array<out Any?>, map: (Cursor) -> T): List<T> =
        CoroutinesRoom.execute(db, false, Callable { query(db, sql, args, map) })

    fun <T> flow(db: RoomDatabase, tables: Array<String>, sql: String, args: Array<out Any?>, map: (Cursor) -> T): Flow<List<T>> =
        CoroutinesRoom.createFlow(db, false, tables, Callable { query(db, sql, args, map) })

    /**
     * Runs an INSERT, UPDATE or DELETE in a transaction and returns the number of changed rows
     * (for an INSERT: the new row id).
     */
    fun write(db: RoomDatabase, sql: String, args: Array<out Any?>): Long {
        val statement = db.compileStatement(sql)
        SimpleSQLiteQuery.bind(statement, args)
        db.beginTransaction()
        try {
            val result = if (sql.trimStart().startsWith("INSERT", ignoreCase = true)) {
                statement.executeInsert()
            } else {
                statement.executeUpdateDelete().toLong()
            }
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
            statement.close()
        }
    }

    suspend fun writeAsync(db: RoomDatabase, sql: String, args: Array<out Any?>): Long =
        CoroutinesRoom.execute(db, true, Callable { write(db, sql, args) })

    /** Placeholders "?,?,?" for an IN list of the given size. */
    fun placeholders(count: Int): String = List(count) { "?" }.joinToString(",")

    fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column))

    fun Cursor.stringOrNull(column: String): String? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

    fun Cursor.longOrNull(column: String): Long? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))

    fun Cursor.boolean(column: String): Boolean = getInt(getColumnIndexOrThrow(column)) != 0
}
