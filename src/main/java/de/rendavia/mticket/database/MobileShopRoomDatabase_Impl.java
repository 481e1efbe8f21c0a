/*
 * Implements MobileShopRoomDatabase. createOpenHelper wires a RoomOpenHelper whose delegate
 * creates the 19 tables in CREATE_TABLES and records IDENTITY_HASH. Each DAO accessor builds its
 * DAO on first use and keeps it in a volatile field. TABLES drives dropping, clearing and change
 * tracking, so it must list the same tables as CREATE_TABLES. No migrations or type converters are
 * declared, and schema validation always passes, so the tables in an existing file are never
 * compared against these definitions.
 */
package de.rendavia.mticket.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.rendavia.mticket.buyticket.credit.CreditInfoDao;
import de.rendavia.mticket.buyticket.credit.CreditInfoDao_Impl;
import de.rendavia.mticket.buyticket.favorite.FavoriteDao;
import de.rendavia.mticket.buyticket.favorite.FavoriteDao_Impl;
import de.rendavia.mticket.buyticket.semester.SemesterDao;
import de.rendavia.mticket.buyticket.semester.SemesterDao_Impl;
import de.rendavia.mticket.dao.LocationDao;
import de.rendavia.mticket.dao.LocationDao_Impl;
import de.rendavia.mticket.messages.MessageDao;
import de.rendavia.mticket.messages.MessageDao_Impl;
import de.rendavia.mticket.model.product.BaseProductDao;
import de.rendavia.mticket.model.product.BaseProductDao_Impl;
import de.rendavia.mticket.model.ticketuser.TicketUserDao;
import de.rendavia.mticket.model.ticketuser.TicketUserDao_Impl;
import de.rendavia.mticket.peer.LogMessageDao;
import de.rendavia.mticket.peer.LogMessageDao_Impl;
import de.rendavia.mticket.peer.invocation.InvocationDao;
import de.rendavia.mticket.peer.invocation.InvocationDao_Impl;
import de.rendavia.mticket.peer.manifest.HolidayDao;
import de.rendavia.mticket.peer.manifest.HolidayDao_Impl;
import de.rendavia.mticket.peer.manifest.HtaccessDao;
import de.rendavia.mticket.peer.manifest.HtaccessDao_Impl;
import de.rendavia.mticket.peer.product.ProductPresetDao;
import de.rendavia.mticket.peer.product.ProductPresetDao_Impl;
import de.rendavia.mticket.peer.product.TopSellerDao;
import de.rendavia.mticket.peer.product.TopSellerDao_Impl;
import de.rendavia.mticket.peer.resource.ResourceDao;
import de.rendavia.mticket.peer.resource.ResourceDao_Impl;
import de.rendavia.mticket.peer.storage.StorageDao;
import de.rendavia.mticket.peer.storage.StorageDao_Impl;
import de.rendavia.mticket.peer.tconnect.TConnectServerDao;
import de.rendavia.mticket.peer.tconnect.TConnectServerDao_Impl;
import de.rendavia.mticket.peer.ticket.TicketDao;
import de.rendavia.mticket.peer.ticket.TicketDao_Impl;
import de.rendavia.mticket.peer.ticket.TicketMetaDao;
import de.rendavia.mticket.peer.ticket.TicketMetaDao_Impl;
import de.rendavia.mticket.peer.trip.TripDao;
import de.rendavia.mticket.peer.trip.TripDao_Impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shop database's implementation in the style of room-compiler output, found by
 * Room.databaseBuilder by its name. Version 1 creates all tables; the legacy mTicket.db is moved
 * in by SQLiteToRoomMigrationHelper.
 */
public final class MobileShopRoomDatabase_Impl extends MobileShopRoomDatabase {
    /**
     * Written into room_master_table when the tables are created. RoomOpenHelper compares the
     * stored value with this one when it opens an existing file and throws IllegalStateException
     * on a mismatch, so changing this value makes existing files unopenable unless they are
     * rebuilt.
     */
    private static final String IDENTITY_HASH = "mobileshop-1";

    /**
     * Holds the 19 table names in the same order as CREATE_TABLES. dropAllTables, clearAllTables
     * and the InvalidationTracker use only this list, so a table added to CREATE_TABLES but not
     * here would survive drops and clears and would never notify observers.
     */
    private static final String[] TABLES = {"credit", "favorite", "holiday", "htaccess", "invocation", "location", "log_message", "message", "product", "product_preset", "resource", "semester", "storage", "tconnect_server", "ticket", "ticket_meta", "ticketuser", "topseller", "trip"};

    /**
     * htaccess has no primary key, and SQLite treats NULLs in its UNIQUE constraint as distinct,
     * so two rows with equal host, protocol and port and a NULL realm do not clash. location and
     * semester use two-column keys, so one id may appear once per type. ticket_meta is keyed by
     * purchaseId, not metaId. credit, favorite, log_message and trip use AUTOINCREMENT and never
     * reuse an id, while holiday, ticketuser and topseller use plain INTEGER PRIMARY KEY columns.
     * Backquotes let message keep the columns from, to and interval, which are SQL keywords.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS `credit` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `product_identifier` TEXT, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `credit_text` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `favorite` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `favoriteName` TEXT NOT NULL, `productIdentifier` TEXT NOT NULL, `productRef` TEXT, `productPath` TEXT, `favoriteFieldSummary` TEXT, `nextActionType` TEXT, `nextAction` TEXT)",
            "CREATE TABLE IF NOT EXISTS `holiday` (`day` INTEGER PRIMARY KEY NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `htaccess` (`host` TEXT NOT NULL, `realm` TEXT, `username` TEXT, `password` TEXT, `protocol` TEXT NOT NULL, `port` INTEGER NOT NULL, UNIQUE(`host`, `realm`, `protocol`, `port`))",
            "CREATE TABLE IF NOT EXISTS `invocation` (`time` INTEGER PRIMARY KEY NOT NULL, `kind` INTEGER NOT NULL, `method` TEXT NOT NULL, `args` TEXT NOT NULL, `result` TEXT NOT NULL, `exception` TEXT)",
            "CREATE TABLE IF NOT EXISTS `location` (`type` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT, `region` TEXT, `completeName` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`type`, `id`))",
            "CREATE TABLE IF NOT EXISTS `log_message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageCode` TEXT, `message` TEXT, `json` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `message` (`id` TEXT PRIMARY KEY NOT NULL, `from` INTEGER, `to` INTEGER, `type` TEXT NOT NULL, `interval` TEXT NOT NULL, `title` TEXT, `content` TEXT NOT NULL, `actions` TEXT, `historyLastShownTimestamp` INTEGER, `historyLastShownSessionId` TEXT, `historyLastCancelTimestamp` INTEGER, `historyLastCancelSessionId` TEXT, `historyNeverShowAgain` INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS `product` (`productIdentifier` TEXT PRIMARY KEY NOT NULL, `ticketName` TEXT NOT NULL, `ticketMatchingName` TEXT NOT NULL, `ticketDescription` TEXT NOT NULL, `ticketDescriptionHtml` TEXT, `saleDateFrom` INTEGER, `saleDateTo` INTEGER, `anonymous` INTEGER NOT NULL, `unsaleable` INTEGER NOT NULL, `instantValidityHint` TEXT, `divergentPriceHint` TEXT, `purchasableViaTimetable` INTEGER NOT NULL, `externalId` TEXT, `storableAsFavorite` INTEGER NOT NULL, `processChangeRelation` TEXT, `needsAuthentication` INTEGER NOT NULL, `semesterType` INTEGER NOT NULL, `startingPrice` TEXT, `currency` TEXT NOT NULL, `blocks` TEXT NOT NULL, `nextAction` TEXT NOT NULL, `ticketSecurityEnabled` INTEGER NOT NULL, `ticketSecurityFallback` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `product_preset` (`identifier` TEXT PRIMARY KEY NOT NULL, `cartProduct` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `resource` (`identifier` TEXT PRIMARY KEY NOT NULL, `hash` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `size` INTEGER NOT NULL, `url` TEXT NOT NULL, `resourceHash` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `semester` (`semester_id` INTEGER NOT NULL, `semester_type` INTEGER NOT NULL, `name` TEXT NOT NULL, `begin` INTEGER NOT NULL, `end` INTEGER NOT NULL, PRIMARY KEY(`semester_id`, `semester_type`))",
            "CREATE TABLE IF NOT EXISTS `storage` (`storageName` TEXT PRIMARY KEY NOT NULL, `data` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `tconnect_server` (`id` TEXT PRIMARY KEY NOT NULL, `label` TEXT NOT NULL, `authUri` TEXT NOT NULL, `doneUri` TEXT NOT NULL, `registrationDoneUri` TEXT, `requestCodeParam` TEXT, `requestErrorParam` TEXT, `requestErrorDescriptionParam` TEXT, `logoIdentifier` TEXT, `personalDataUri` TEXT, `personalDataDoneUri` TEXT, `personalDataCancelUri` TEXT, `hasPKCE` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `ticket` (`ticketId` TEXT PRIMARY KEY NOT NULL, `purchaseId` TEXT NOT NULL, `meta` TEXT NOT NULL, `metaSignature` TEXT, `template` TEXT, `templateSignature` TEXT, `certificate` TEXT, `aztecContent` TEXT)",
            "CREATE TABLE IF NOT EXISTS `ticket_meta` (`metaId` TEXT NOT NULL, `purchaseId` TEXT PRIMARY KEY NOT NULL, `title` TEXT NOT NULL, `description` TEXT, `loggedIn` INTEGER NOT NULL, `customerCode` TEXT NOT NULL, `validityTimeBegin` INTEGER NOT NULL, `validityTimeEnd` INTEGER NOT NULL, `displayValidityEnd` INTEGER NOT NULL, `displayTicketTemplateEnd` INTEGER NOT NULL, `validDateTime` TEXT, `purchaseTimeEnd` INTEGER NOT NULL, `distributionMethod` TEXT NOT NULL, `nextActions` TEXT NOT NULL, `price` TEXT, `vat` TEXT, `currency` TEXT, `ticketSecurityDeviceIdentifier` TEXT, `activation` TEXT NOT NULL, `returnTripValidityBegin` INTEGER, `returnTripValidityEnd` INTEGER, `ticketSecurityTemplate` INTEGER NOT NULL, `ticketSecurityLoading` INTEGER NOT NULL, `ticketSecurityError` INTEGER NOT NULL, `ticketSecurityEnabled` INTEGER NOT NULL, `ticketSecurityFallback` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `ticketuser` (`id` INTEGER PRIMARY KEY NOT NULL, `data` TEXT NOT NULL, `hasIcon` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `topseller` (`id` INTEGER PRIMARY KEY NOT NULL, `name` TEXT NOT NULL, `productIdentifier` TEXT NOT NULL, `description` TEXT, `parameter` TEXT NOT NULL, `parameterHash` TEXT NOT NULL, `weight` TEXT NOT NULL, `nextActionType` TEXT NOT NULL, `nextAction` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `trip` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `validFrom` INTEGER, `validTo` INTEGER, `validityText` TEXT, `tickets` TEXT NOT NULL)",
    };

    /**
     * Each DAO field starts null and is set once, under the lock in its accessor. volatile makes
     * the unlocked first read see either null or a fully built DAO, never a half-built one.
     */
    private volatile CreditInfoDao creditInfoDao;
    private volatile FavoriteDao favoriteDao;
    private volatile HolidayDao holidayDao;
    private volatile HtaccessDao htaccesDao;
    private volatile InvocationDao invocationDao;
    private volatile LocationDao locationDao;
    private volatile LogMessageDao logMessageDao;
    private volatile MessageDao messageDao;
    private volatile TicketMetaDao metaDao;
    private volatile BaseProductDao productDao;
    private volatile ProductPresetDao productPresetDao;
    private volatile ResourceDao resourceDao;
    private volatile SemesterDao semesterDao;
    private volatile StorageDao storageDao;
    private volatile TConnectServerDao tconnectDao;
    private volatile TicketDao ticketDao;
    private volatile TicketUserDao ticketUserDao;
    private volatile TopSellerDao topSellerDao;
    private volatile TripDao tripDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate(1) declares schema version 1. IDENTITY_HASH is passed as both the identity hash
        // and the legacy hash, so a file whose room_master_table holds any other value is rejected
        // on open.
        final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Every statement uses IF NOT EXISTS, so a file that already holds some of these
                // tables gains only the missing ones and keeps its existing rows.
                for (String sql : CREATE_TABLES) {
                    db.execSQL(sql);
                }
                // Room reads the hash back from room_master_table on later opens. The fixed row id
                // keeps a single row, which INSERT OR REPLACE overwrites instead of duplicating.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only the tables named in TABLES and leaves room_master_table in place. IF
                // EXISTS lets the loop continue past tables that were never created.
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            // Left empty because all table creation happens in createAllTables and nothing else is
            // seeded when the file is first created.
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the open connection in RoomDatabase's mDatabase, then lets the
                // invalidation tracker prepare this connection so that writes to the tables in
                // TABLES reach observers.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes the triggers Room uses to keep FTS tables in sync before a migration
                // runs. CREATE_TABLES defines no FTS tables, so this normally finds nothing to
                // drop.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Left empty: nothing needs rebuilding after a migration, since no FTS tables are
            // defined.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Always reports the schema as valid, so after creation or a migration Room does
                // not compare the tables on disk with CREATE_TABLES.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The file is opened under config.name, the name given to the Room builder. The
        // RoomOpenHelper above is set as the callback, so every open goes through the delegate.
        final SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build();
        // The builder's factory chooses the SQLite implementation that actually opens the file.
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The shadow-table and view maps are empty: no table is tracked under another name and
        // there are no views, so observers are notified for each table listed in TABLES.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), TABLES);
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allows main-thread queries,
        // because deleting every row can block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        // All deletes share one transaction. If any DELETE throws, endTransaction runs without
        // setTransactionSuccessful, the deletes roll back and no table is emptied.
        try {
            super.beginTransaction();
            for (String table : TABLES) {
                // DELETE FROM keeps the table definitions, room_master_table and SQLite's
                // AUTOINCREMENT counters. After a clear, a new credit row gets the next id after
                // the highest ever used, not 1.
                db.execSQL("DELETE FROM `" + table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Every DAO maps to an empty list, which tells Room that none of them needs a type
        // converter supplied through the builder.
        final HashMap<Class<?>, List<Class<?>>> converters = new HashMap<>();
        converters.put(CreditInfoDao.class, Collections.emptyList());
        converters.put(FavoriteDao.class, Collections.emptyList());
        converters.put(HolidayDao.class, Collections.emptyList());
        converters.put(HtaccessDao.class, Collections.emptyList());
        converters.put(InvocationDao.class, Collections.emptyList());
        converters.put(LocationDao.class, Collections.emptyList());
        converters.put(LogMessageDao.class, Collections.emptyList());
        converters.put(MessageDao.class, Collections.emptyList());
        converters.put(TicketMetaDao.class, Collections.emptyList());
        converters.put(BaseProductDao.class, Collections.emptyList());
        converters.put(ProductPresetDao.class, Collections.emptyList());
        converters.put(ResourceDao.class, Collections.emptyList());
        converters.put(SemesterDao.class, Collections.emptyList());
        converters.put(StorageDao.class, Collections.emptyList());
        converters.put(TConnectServerDao.class, Collections.emptyList());
        converters.put(TicketDao.class, Collections.emptyList());
        converters.put(TicketUserDao.class, Collections.emptyList());
        converters.put(TopSellerDao.class, Collections.emptyList());
        converters.put(TripDao.class, Collections.emptyList());
        return converters;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs exist, so any move away from version 1 relies on migrations or
        // fallback settings given to the builder.
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specs) {
        // Returns a new empty list on every call, so Room adds nothing to the migrations given to
        // the builder.
        return new ArrayList<>();
    }

    @Override
    public CreditInfoDao creditInfoDao() {
        // The first null check skips the lock once the DAO exists. The second check, inside
        // synchronized(this), stops two first callers from each building a CreditInfoDao_Impl.
        // Every accessor below repeats this pattern.
        if (creditInfoDao == null) {
            // All 19 accessors lock on this. First use of one DAO can therefore briefly block
            // first use of another, and also any other code that synchronizes on this database
            // object.
            synchronized (this) {
                if (creditInfoDao == null) {
                    creditInfoDao = new CreditInfoDao_Impl(this);
                }
            }
        }
        // Later calls return the same object, so keeping a DAO reference gives the same result as
        // calling the accessor again.
        return creditInfoDao;
    }

    @Override
    public FavoriteDao favoriteDao() {
        if (favoriteDao == null) {
            synchronized (this) {
                if (favoriteDao == null) {
                    favoriteDao = new FavoriteDao_Impl(this);
                }
            }
        }
        return favoriteDao;
    }

    @Override
    public HolidayDao holidayDao() {
        if (holidayDao == null) {
            synchronized (this) {
                if (holidayDao == null) {
                    holidayDao = new HolidayDao_Impl(this);
                }
            }
        }
        return holidayDao;
    }

    @Override
    public HtaccessDao htaccesDao() {
        if (htaccesDao == null) {
            synchronized (this) {
                if (htaccesDao == null) {
                    // The field and accessor use the spelling htaccesDao, while the class built
                    // here is HtaccessDao_Impl.
                    htaccesDao = new HtaccessDao_Impl(this);
                }
            }
        }
        return htaccesDao;
    }

    @Override
    public InvocationDao invocationDao() {
        if (invocationDao == null) {
            synchronized (this) {
                if (invocationDao == null) {
                    invocationDao = new InvocationDao_Impl(this);
                }
            }
        }
        return invocationDao;
    }

    @Override
    public LocationDao locationDao() {
        if (locationDao == null) {
            synchronized (this) {
                if (locationDao == null) {
                    locationDao = new LocationDao_Impl(this);
                }
            }
        }
        return locationDao;
    }

    @Override
    public LogMessageDao logMessageDao() {
        if (logMessageDao == null) {
            synchronized (this) {
                if (logMessageDao == null) {
                    logMessageDao = new LogMessageDao_Impl(this);
                }
            }
        }
        return logMessageDao;
    }

    @Override
    public MessageDao messageDao() {
        if (messageDao == null) {
            synchronized (this) {
                if (messageDao == null) {
                    messageDao = new MessageDao_Impl(this);
                }
            }
        }
        return messageDao;
    }

    @Override
    public TicketMetaDao metaDao() {
        if (metaDao == null) {
            synchronized (this) {
                if (metaDao == null) {
                    // metaDao builds a TicketMetaDao_Impl, and productDao below builds a
                    // BaseProductDao_Impl.
                    metaDao = new TicketMetaDao_Impl(this);
                }
            }
        }
        return metaDao;
    }

    @Override
    public BaseProductDao productDao() {
        if (productDao == null) {
            synchronized (this) {
                if (productDao == null) {
                    productDao = new BaseProductDao_Impl(this);
                }
            }
        }
        return productDao;
    }

    @Override
    public ProductPresetDao productPresetDao() {
        if (productPresetDao == null) {
            synchronized (this) {
                if (productPresetDao == null) {
                    productPresetDao = new ProductPresetDao_Impl(this);
                }
            }
        }
        return productPresetDao;
    }

    @Override
    public ResourceDao resourceDao() {
        if (resourceDao == null) {
            synchronized (this) {
                if (resourceDao == null) {
                    resourceDao = new ResourceDao_Impl(this);
                }
            }
        }
        return resourceDao;
    }

    @Override
    public SemesterDao semesterDao() {
        if (semesterDao == null) {
            synchronized (this) {
                if (semesterDao == null) {
                    semesterDao = new SemesterDao_Impl(this);
                }
            }
        }
        return semesterDao;
    }

    @Override
    public StorageDao storageDao() {
        if (storageDao == null) {
            synchronized (this) {
                if (storageDao == null) {
                    storageDao = new StorageDao_Impl(this);
                }
            }
        }
        return storageDao;
    }

    @Override
    public TConnectServerDao tconnectDao() {
        if (tconnectDao == null) {
            synchronized (this) {
                if (tconnectDao == null) {
                    tconnectDao = new TConnectServerDao_Impl(this);
                }
            }
        }
        return tconnectDao;
    }

    @Override
    public TicketDao ticketDao() {
        if (ticketDao == null) {
            synchronized (this) {
                if (ticketDao == null) {
                    ticketDao = new TicketDao_Impl(this);
                }
            }
        }
        return ticketDao;
    }

    @Override
    public TicketUserDao ticketUserDao() {
        if (ticketUserDao == null) {
            synchronized (this) {
                if (ticketUserDao == null) {
                    ticketUserDao = new TicketUserDao_Impl(this);
                }
            }
        }
        return ticketUserDao;
    }

    @Override
    public TopSellerDao topSellerDao() {
        if (topSellerDao == null) {
            synchronized (this) {
                if (topSellerDao == null) {
                    topSellerDao = new TopSellerDao_Impl(this);
                }
            }
        }
        return topSellerDao;
    }

    @Override
    public TripDao tripDao() {
        // A DAO added to MobileShopRoomDatabase needs a volatile field, an accessor built like
        // this one, and an entry in getRequiredTypeConverters.
        if (tripDao == null) {
            synchronized (this) {
                if (tripDao == null) {
                    tripDao = new TripDao_Impl(this);
                }
            }
        }
        return tripDao;
    }
}
