/*
 * Runs the shop's core jobs through RenteroLibrary and its main component against the stub shop
 * server that ShopStartTest starts once for the class. Helpers wrap the library's listener-based
 * syncs into blocking calls. Each helper registers a listener, starts the job, polls with
 * waitUntil until a callback has set a local variable, and unregisters the listener in finally.
 * Tests cover manifest sync and its freshness rule, login, customer data, ticket sync with and
 * without the server, customer storage, resource download, the log worker, and moving legacy
 * preferences and databases. WorkManager's test host is set up before each test, and the user is
 * logged out after each.
 */
package de.rendavia.mticket

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mticket.ShopStartTest.Companion.logIn
import de.rendavia.mticket.ShopStartTest.Companion.waitUntil
import de.rendavia.mticket.common.LogMessageRepositoryWrapper
import de.rendavia.mticket.crypto.SharedPrefsCryptoMigration
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper
import de.rendavia.mticket.model.log.LogMessage
import de.rendavia.mticket.services.log.LogWorker
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.storage.StorageItem
import de.rendavia.mticket.model.storage.StorageValidatorException
import de.rendavia.mticket.peer.storage.GetStorageCallback
import de.rendavia.mticket.peer.storage.SaveStorageCallback
import de.rendavia.mticket.request.HttpResponseStatus
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper
import de.rendavia.mticket.sharedprefs.LegacySharedPrefs
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs
import de.rendavia.mticket.model.cartprice.CartProduct
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The shop's core jobs as the app starts them (Application: backend "vvs-live", init) against the
 * shop backend stand-in of stubs/shop: manifest sync into the database, login and customer data,
 * ticket sync, subscriptions; WorkManager's test host runs the workers.
 */
@RunWith(RobolectricTestRunner::class)
class ShopCoreJobsTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so every access asks the locator again instead of keeping one component.
     */
    private val component get() = MainComponentLocator.getMainComponent(context)

    @After
    fun logOut() = ShopStartTest.logOut()

    @Before
    fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
    }

    /** Ticket sync through the library; returns the listener's outcome: true, or the failure status. */
    private fun syncTickets(): Any {
        // Stays null until a listener callback runs, and waitUntil polls on exactly that.
        var outcome: Any? = null
        val listener = object : RenteroLibraryTicketSyncEventListener2 {
            override fun onTicketSyncFinished(isDeleted: Boolean) { outcome = true }
            override fun onTicketSyncFailed(status: HttpResponseStatus) { outcome = status }
            override fun onTicketMetaDownloadStarted(count: Int) {}
            override fun onTicketMetaDownloadFinished(purchaseIds: List<String>) {}
            override fun onTicketMetaDownloadFailed(httpResponseStatus: HttpResponseStatus, purchaseIds: List<String>) {}
            override fun onTicketMetaDownloadStopped() {}
        }
        RenteroLibrary.addTicketSyncEventListener(listener)
        try {
            // A true return only says the sync was started; its outcome arrives later through the
            // listener.
            assertTrue(RenteroLibrary.syncTickets(context, false, false))
            waitUntil { outcome != null }
        } finally {
            // Removing the listener in finally keeps a failed test's listener from catching a
            // later test's sync.
            RenteroLibrary.removeTicketSyncEventListener(listener)
        }
        return outcome!!
    }

    /** Manifest sync through the library; false when it is still fresh and nothing ran. */
    private fun syncManifest(): Boolean {
        var finished = false
        val listener = object : RenteroLibraryProductSyncEventListener {
            override fun onProductSyncFinished() { finished = true }
            // Any failure status fails the test at once.
            override fun onProductSyncFailed(httpResponseStatus: Int) = fail("sync failed: $httpResponseStatus")
        }
        RenteroLibrary.addProductSyncEventListener(listener)
        try {
            // A false start means no sync ran and no callback will come, so waiting would never
            // end; finally still removes the listener.
            if (!RenteroLibrary.syncManifest(context, false)) return false
            waitUntil { finished }
        } finally {
            RenteroLibrary.removeProductSyncEventListener(listener)
        }
        return true
    }

    @Test
    fun manifestSyncStoresCategoriesAndProducts() {
        assertTrue(syncManifest())

        val monat = runBlocking { component.productRepository.getProductByIdentifier(ProductIdentifier("product", "vvs", "monat")) }
        assertEquals("MonatsTicket", monat?.ticketName)
        // The cart names the product's categories from the stored tree (in the app the shop's
        // preferences and the context's are one; here the static shop keeps the first test's).
        SharedPrefs.saveString(context, MobileShopPrefKey.CATEGORIES_TREE,
            component.sharedPrefsWrapper.getStringPreference(MobileShopPrefKey.CATEGORIES_TREE, null))
        // setNameAndCategory reads the tree just copied into the context's preferences to find the
        // product's category names.
        val cart = CartProduct()
        cart.setNameAndCategory(context, monat)
        assertEquals(listOf("Zeittickets"), cart.categories)
    }

    /** A manifest synced within 20 minutes is not asked again; its products come again only with a new hash. */
    @Test
    fun manifestSyncSkipsAFreshManifestAndRefreshesProductsOfAStaleOne() {
        val monat = ProductIdentifier("product", "vvs", "monat")
        val prefs = component.sharedPrefsWrapper
        // stored reads the product now in the database; lastSyncLongAgo empties the products and
        // sets the last sync time to -1, so the next sync counts as stale.
        fun stored() = runBlocking { component.productRepository.getProductByIdentifier(monat) }
        fun lastSyncLongAgo() {
            runBlocking { component.productRepository.deleteAll() }
            SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, -1)
        }
        assertTrue(syncManifest())
        // (in the app the shop's preferences and the context's are one; here the static shop keeps the first test's)
        SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, prefs.getLongPreference(MobileShopPrefKey.LAST_MANIFEST_SYNC, -1))

        // Right after a sync the manifest is fresh, so this call starts nothing and returns false.
        assertFalse(syncManifest())
        lastSyncLongAgo()
        assertTrue(syncManifest())
        // The hash is unchanged, so this sync leaves the emptied table empty and sameHash ends up
        // null.
        val sameHash = stored()
        lastSyncLongAgo()
        // A hash that differs from the server's makes the next sync store the products again.
        prefs.putStringPreference(MobileShopPrefKey.PRODUCT_HASH, "stale")
        assertTrue(syncManifest())

        assertEquals(null, sameHash)
        assertEquals("MonatsTicket", stored()?.ticketName)
    }

    @Test
    fun loginGivesTheCustomersDataAfterAWrongPasswordIsRefused() {
        try {
            // A wrong password makes logIn throw a RenteRoException with status 401 instead of
            // returning.
            logIn("wrong")
            fail("wrong password accepted")
        } catch (refused: RenteRoException) {
            assertEquals(401, refused.statusCode)
        }
        assertFalse(RenteroLibrary.isUserLoggedIn(context))

        logIn()

        assertTrue(RenteroLibrary.isUserLoggedIn(context))
        assertEquals("erika@example.org", RenteroLibrary.getUsername(context))
        var data: Map<String, String>? = null
        // The customer data arrive on a callback, so the test waits until that callback has set
        // them.
        RenteroLibrary.requestCustomerData(context, object : CustomerDataRequestCallback {
            override fun onCustomerDataReceived(customerData: Map<String, String>) { data = customerData }
            override fun onError(throwable: Throwable) = fail("customer data: $throwable")
        })
        waitUntil { data != null }
        assertEquals("Mustermann", data!!["last_name"])
    }

    @Test
    fun ticketSyncOfTheCustomerStoresWhatTheServerLists() {
        logIn()

        // true is the listener's finished outcome; a failed sync would return its status instead.
        assertEquals(true, syncTickets())

        var tickets: List<BaseTicketMeta>? = null
        // The tickets arrive through the lambda callback; null means not yet answered.
        RenteroLibrary.getTickets(context) { tickets = it }
        waitUntil { tickets != null }
        // the stand-in's payments answer unpaid: the customer holds only the ticket of the past order, expired
        assertTrue(tickets.toString(), tickets!!.single().run { title == "KurzstreckenTicket" && isExpired(System.currentTimeMillis()) })
    }

    @Test
    fun subscriptionOfTheCustomerIsAvailable() {
        logIn()
        var available: Boolean? = null

        // Availability comes back through the callback; its error path fails the test.
        RenteroLibrary.isSubscriptionAvailable(context, object : SubscriptionAvailableCallback {
            override fun onAvailabilityResult(isSubscriptionAvailable: Boolean) { available = isSubscriptionAvailable }
            override fun onError(throwable: Throwable) = fail("subscriptions: $throwable")
        })

        waitUntil { available != null }
        assertEquals(true, available)
    }

    @Test
    fun ticketSyncWithoutTheServerFailsWithANetworkStatus() {
        logIn()
        // With the stub stopped, connections are refused, and the sync reports that as
        // NETWORK_CONNECTION_TIMEOUT.
        stopStub()
        try {
            // A successful sync would return true, and the cast would then fail the test.
            val status = syncTickets() as HttpResponseStatus
            assertEquals(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT, status.statusCode) // connection refused
        } finally {
            // Restarting in finally keeps the stub up for later tests and for stopStub after the
            // class.
            startStub()
        }
    }

    @Test
    fun customerStorageKeepsTheFavouritesAndRefusesAnEmptyKey() {
        logIn()
        try {
            // The empty key is refused synchronously with StorageValidatorException before any
            // callback runs, which is why no callback is given.
            RenteroLibrary.saveIntoCustomerStorage(context, "favourites", "", "x", null)
            fail("empty key accepted")
        } catch (refused: StorageValidatorException) {
        }
        var saved: StorageItem? = null
        RenteroLibrary.saveIntoCustomerStorage(context, "favourites", "home", "Hauptbahnhof", object : SaveStorageCallback<StorageItem> {
            override fun onSaved(item: StorageItem) { saved = item }
            override fun onRejected(rejected: StorageItem, status: HttpResponseStatus, message: String?) = fail("rejected: $message")
            override fun onError(throwable: Throwable) = fail("save: $throwable")
        })
        waitUntil { saved != null }

        assertEquals("Hauptbahnhof", storedHome()?.value)
        ShopStartTest.logOut()
        assertEquals("the customer's data leaves the device with the logout", null, storedHome())
    }

    private fun storedHome(): StorageItem? {
        // Unit marks that no answer has come yet, because null is a valid answer for a missing
        // item.
        var stored: Any? = Unit
        RenteroLibrary.getFromCustomerStorage(context, "favourites", "home", object : GetStorageCallback<StorageItem> {
            override fun onResult(result: StorageItem?) { stored = result }
            override fun onError(throwable: Throwable) = fail("get: $throwable")
        })
        waitUntil { stored != Unit }
        return stored as StorageItem?
    }

    /** The manifest sync of a logged-in customer takes the storages as the server keeps them (here changed on another device). */
    @Test
    fun manifestSyncTakesTheCustomersStoragesFromTheServer() {
        logIn()
        // The value is written through the network component's storage handler, not through the
        // library's customer storage call.
        runBlocking { component.networkComponent.getStorageHandler().putValue("favourites", "work", "Vaihingen") }

        assertTrue(syncManifest())

        var stored: StorageItem? = null
        RenteroLibrary.getFromCustomerStorage(context, "favourites", "work", object : GetStorageCallback<StorageItem> {
            override fun onResult(result: StorageItem?) { stored = result }
            override fun onError(throwable: Throwable) = fail("get: $throwable")
        })
        // A null result keeps the wait going, so only a stored item ends it.
        waitUntil { stored != null }
        assertEquals("Vaihingen", stored!!.value)
    }

    @Test
    fun manifestSyncDownloadsTheResourcesThatThenOpenByKey() {
        // The library call is used directly here; the assertion checks only that the sync started.
        assertTrue(RenteroLibrary.syncManifest(context, true))
        var text: String? = null

        waitUntil {
            // Until the resource is downloaded the stream is null, text stays null, and the wait
            // repeats.
            ResourceRepositoryWrapper(context).openResourceByKey("ticket_template_colors") { _, stream ->
                text = stream?.use { String(it.readBytes()) }
            }
            text != null
        }
        assertEquals("""{"header":"#ffcc00","text":"#000000"}""", text)
    }

    /** The log worker (scheduled after ticket downloads) sends the stored log messages; the server took them. */
    @Test
    fun logWorkerSendsTheStoredMessagesAndKeepsNone() {
        val logs = LogMessageRepositoryWrapper(context)
        logs.insertLogMessage(LogMessage("ticket_download", "Download of B-100001-1 failed", emptyList()))
        // The insert completes asynchronously, so the test waits for the row before running the
        // worker.
        waitUntil { runBlocking { logs.logMessageRepository.getAll() }.isNotEmpty() }

        // No network capability has been set yet, so this run returns failure.
        val offline = runBlocking { TestListenableWorkerBuilder<LogWorker>(context).build().doWork() }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Giving the active network the internet capability lets the second run send the messages.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Counted before the second run: the one message is still stored after the offline run.
        val kept = runBlocking { logs.logMessageRepository.getAll() }.size

        val result = runBlocking { TestListenableWorkerBuilder<LogWorker>(context).build().doWork() }

        assertEquals(ListenableWorker.Result.failure(), offline)
        assertEquals(1, kept)
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(runBlocking { logs.logMessageRepository.getAll() }.isEmpty())
    }

    /** An older installation's plain preferences move into the shop's preferences, typed, as init does it. */
    @Test
    fun legacyPreferencesMoveIntoTheShopsPreferences() {
        // commit writes synchronously, so the migration sees the values.
        LegacySharedPrefs.getReadableInstance(context).edit()
            .putString(MobileShopPrefKey.CUSTOMER_USERNAME.key, "erika@example.org")
            .putBoolean(MobileShopPrefKey.SHOW_VALIDITY_HINT.key, true)
            .putLong(MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP.key, 1765000000000L)
            .commit()

        // The migration turns the plain string, boolean and long into typed entries of the shop's
        // preferences and empties the legacy file.
        SharedPrefsCryptoMigration(context).migrateSharedPrefs()

        val prefs = component.sharedPrefsWrapper
        assertEquals("erika@example.org", prefs.getStringPreference(MobileShopPrefKey.CUSTOMER_USERNAME, null))
        assertTrue(prefs.getBooleanPreference(MobileShopPrefKey.SHOW_VALIDITY_HINT, false))
        assertEquals(1765000000000L, prefs.getLongPreference(MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, -1))
        assertTrue(LegacySharedPrefs.getReadableInstance(context).all.isEmpty())
    }

    /**
     * An older installation's mTicket.db (tables of a version before the icon and updated_at
     * columns) moves into the shop's database, as init does it; a row it cannot read is skipped.
     */
    @Test
    fun legacyDatabaseMovesIntoTheShopsDatabase() {
        // The legacy file is created in the app's database directory, whose folder may not exist
        // yet.
        val file = context.getDatabasePath("mTicket.db").apply { parentFile!!.mkdirs() }
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE ticketuser (_ID INTEGER PRIMARY KEY, data TEXT)")
            db.execSQL("INSERT INTO ticketuser VALUES (7, ?)", arrayOf("""{"first_name":"Max","last_name":"Mustermann"}"""))
            // Row 8's data is not JSON, and the migration is expected to skip it.
            db.execSQL("INSERT INTO ticketuser VALUES (8, 'no json')")
            db.execSQL("CREATE TABLE storage (name TEXT, key TEXT, value TEXT)")
            db.execSQL("INSERT INTO storage VALUES ('favourites', 'home', 'Hauptbahnhof')")
        }
        val migration = SQLiteToRoomMigrationHelper(context)

        migration.migrateDatabase()

        // The migration removes the legacy file when it is done, so the file's absence marks the
        // end.
        waitUntil { !file.exists() }
        val users = runBlocking { migration.ticketUserRepository.getAllAsFlow().first() }
        // Only ids 7 and 8 are checked, since other users may be stored; 8 is dropped, and 7's
        // name joins first and last name.
        assertEquals(listOf("Max Mustermann"), users.filter { it.id == 7L || it.id == 8L }.map { it.fullName.toString() })
        val home = runBlocking { migration.storageRepository.get("favourites") }.getItem("home")
        // The storage row comes over with its key, its value and 0 as the third field.
        assertEquals(StorageItem("home", "Hauptbahnhof", 0), home)
    }
}
