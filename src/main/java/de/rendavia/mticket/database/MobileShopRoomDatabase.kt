/*
 * Declares the shop's Room database as an abstract class with one accessor per DAO.
 * MobileShopRoomDatabase_Impl overrides every accessor and builds each DAO on first use, once per
 * database instance. The Dagger factories in this package pass a MobileShopRoomDatabase to
 * DatabaseModule whenever they are asked for a DAO.
 */
package de.rendavia.mticket.database

import androidx.room.RoomDatabase
import de.rendavia.mticket.buyticket.credit.CreditInfoDao
import de.rendavia.mticket.buyticket.favorite.FavoriteDao
import de.rendavia.mticket.buyticket.semester.SemesterDao
import de.rendavia.mticket.dao.LocationDao
import de.rendavia.mticket.messages.MessageDao
import de.rendavia.mticket.model.product.BaseProductDao
import de.rendavia.mticket.model.ticketuser.TicketUserDao
import de.rendavia.mticket.peer.LogMessageDao
import de.rendavia.mticket.peer.invocation.InvocationDao
import de.rendavia.mticket.peer.manifest.HolidayDao
import de.rendavia.mticket.peer.manifest.HtaccessDao
import de.rendavia.mticket.peer.product.ProductPresetDao
import de.rendavia.mticket.peer.product.TopSellerDao
import de.rendavia.mticket.peer.resource.ResourceDao
import de.rendavia.mticket.peer.storage.StorageDao
import de.rendavia.mticket.peer.tconnect.TConnectServerDao
import de.rendavia.mticket.peer.ticket.TicketDao
import de.rendavia.mticket.peer.ticket.TicketMetaDao
import de.rendavia.mticket.peer.trip.TripDao

/**
 * The shop's Room database. Its implementation MobileShopRoomDatabase_Impl is written in the
 * room-compiler style, as the checked-in DAO implementations are.
 */
abstract class MobileShopRoomDatabase : RoomDatabase() {
    /**
     * Adding a DAO here also needs an override in MobileShopRoomDatabase_Impl, and its tables
     * added to both TABLES and CREATE_TABLES there.
     */
    abstract fun creditInfoDao(): CreditInfoDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun holidayDao(): HolidayDao
    /**
     * MobileShopRoomDatabase_Impl overrides this accessor under the same spelling, so renaming it
     * means renaming it there as well.
     */
    abstract fun htaccesDao(): HtaccessDao
    abstract fun invocationDao(): InvocationDao
    abstract fun locationDao(): LocationDao
    abstract fun logMessageDao(): LogMessageDao
    abstract fun messageDao(): MessageDao
    /**
     * metaDao returns TicketMetaDao and productDao returns BaseProductDao, so these two accessor
     * names differ from their types.
     */
    abstract fun metaDao(): TicketMetaDao
    abstract fun productDao(): BaseProductDao
    abstract fun productPresetDao(): ProductPresetDao
    abstract fun resourceDao(): ResourceDao
    abstract fun semesterDao(): SemesterDao
    abstract fun storageDao(): StorageDao
    abstract fun tconnectDao(): TConnectServerDao
    abstract fun ticketDao(): TicketDao
    abstract fun ticketUserDao(): TicketUserDao
    abstract fun topSellerDao(): TopSellerDao
    abstract fun tripDao(): TripDao

    companion object {
        /**
         * A file name for this database, distinct from mobileshop_widgets.db used by
         * DatabaseProvider.
         */
        const val DATABASE_NAME = "mobileshop.db"
    }
}
