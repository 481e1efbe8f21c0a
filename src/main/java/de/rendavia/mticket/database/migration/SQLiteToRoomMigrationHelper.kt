/*
 * Moves data out of a legacy SQLite database file into the app's repositories, then deletes that
 * file and resets several sync-related preferences. migrateDatabase first fills the injected
 * fields and then starts a coroutine on the IO dispatcher. That coroutine opens the file, runs the
 * legacy schema migrations, and then runs five table migrations in a fixed order on the same open
 * connection before closing it. If the file is missing or cannot be opened, nothing is changed.
 */
package de.rendavia.mticket.database.migration

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.ticketuser.TicketUserRepository
import de.rendavia.mticket.peer.storage.StorageRepository
import de.rendavia.mticket.peer.ticket.TicketMetaRepository
import de.rendavia.mticket.peer.ticket.TicketRepository
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs
import de.rendavia.mticket.utils.CoDispatchers
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SQLiteToRoomMigrationHelper(private val context: Context) {

    @Inject
    lateinit var ticketUserRepository: TicketUserRepository

    @Inject
    lateinit var storageRepository: StorageRepository

    @Inject
    lateinit var favoriteRepository: FavoriteRepository

    @Inject
    lateinit var ticketMetaRepository: TicketMetaRepository

    @Inject
    lateinit var ticketRepository: TicketRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    @Inject
    lateinit var legacyMigrations: LegacyMigrations

    /**
     * This only resolves the path. getDatabasePath does not create the file, so the exists check
     * below stays meaningful.
     */
    private val file: File = context.getDatabasePath(DATABASE_NAME)

    fun migrateDatabase() {
        /* Inject required repositories */
        MainComponentLocator.getMainComponent(context).inject(this)
        // The inject call must come first, because reading coDispatchers before injection throws
        // on the lateinit field. The scope is not kept, so this method returns before the
        // migration finishes and callers cannot wait for it or cancel it.
        CoroutineScope(coDispatchers.io).launch {
            if (!file.exists()) {
                Log.d(LOG_TAG, "legacy database not present, no migration needed!")
                return@launch
            }
            val db: SQLiteDatabase = try {
                // Flags 0 means OPEN_READWRITE without create, which the table migrations need
                // because they drop tables. A file that is missing or corrupt ends up in the catch
                // block.
                SQLiteDatabase.openDatabase(file.path, null, 0)
            } catch (e: SQLiteException) {
                Log.e(LOG_TAG, "Error opening database", e)
                return@launch
            }

            // Runs on the same connection before any table migration reads data.
            legacyMigrations.migrate(db)
            SQLiteToTicketUserMigration(db, ticketUserRepository).migrate()
            SQLiteToStorageMigration(db, storageRepository).migrate()
            SQLiteToFavoriteMigration(db, favoriteRepository).migrate()
            SQLiteToTicketMetaMigration(db, ticketMetaRepository).migrate()
            SQLiteToTicketMigration(db, ticketRepository).migrate()
            // The connection is closed before the file is deleted below.
            db.close()

            // deleteDatabase signals failure by returning false, which is ignored here, so the
            // preferences are still reset. Only a thrown exception skips the remaining steps, and
            // it is logged rather than rethrown.
            runCatching {
                SQLiteDatabase.deleteDatabase(file)
                SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, -1L)
                SharedPrefs.saveString(context, MobileShopPrefKey.MESSAGES_HASH, "")
                SharedPrefs.saveString(context, MobileShopPrefKey.PRODUCT_HASH, "")
                SharedPrefs.saveString(context, MobileShopPrefKey.PRODUCT_PRESETS_HASH, "")
            }
                .onFailure { Log.e(LOG_TAG, "Failed to delete old database", it) }
        }
    }

    companion object {
        const val LOG_TAG = "ROOM_MIGRATION"
        /**
         * Shared log messages used by the per-table migration classes.
         */
        const val LOG_MSG_TABLE_SKIPPED = "table does not exist -> migration skipped"
        const val LOG_MSG_ROW_SKIPPED = "failed to retrieve data from row -> row skipped"
        private const val DATABASE_NAME = "mTicket.db"
    }
}
