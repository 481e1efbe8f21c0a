/*
 * Drives the shop's ticket handling end to end under Robolectric, against a shop server process on
 * port 8443 that answers payments as paid. Tests log in through ShopStartTest's helpers, buy
 * through the network component's cart-price and buy handlers in buyDayTicket, then start syncs
 * through RenteroLibrary. They poll with waitUntil until listener callbacks fire, callbacks return
 * stored tickets, or texts appear on screen. The helpers all and shownText walk a view tree to
 * find visible TextViews, and validTicketList captures the intent the tickets screen starts so the
 * shop's list can be launched directly. The shop's component is static and outlives each test, so
 * every test ends logged out and gets a fresh test WorkManager first.
 */
package de.rendavia.mticket

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import de.rendavia.mobileservice.ShopBackendJobsTest
import de.rendavia.mobileservice.buy.dto.BuyRequestDto
import de.rendavia.mobileservice.buy.dto.BuyResponseDto
import de.rendavia.mobileservice.cartPrice.dto.CartDto
import de.rendavia.mobileservice.cartPrice.dto.CartPriceRequestDto
import de.rendavia.mobileservice.cartPrice.dto.CartProductDto
import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mticket.ShopStartTest.Companion.logIn
import de.rendavia.mticket.ShopStartTest.Companion.waitUntil
import de.rendavia.mobileservice.login.dto.AuthorizationCredentialsDto
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import de.rendavia.mticket.crypto.SymmetricKeyDecryption
import de.rendavia.mticket.di.product.MainComponentLocator
import com.ixvatro.stuttgartjourneyplanner.tickets.TicketsActivity
import de.rendavia.mticket.exception.TicketNotFoundException
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId
import de.rendavia.mticket.fragment.receipt.ReceiptFragment
import de.rendavia.mticket.fragment.receipt.ReceiptViewModel
import de.rendavia.mticket.model.buy.BuyResponse
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.request.HttpResponseStatus
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback
import de.rendavia.mticket.services.resources.FileUtils
import de.rendavia.mticket.ticket.RenteroTicketActivity
import de.rentero.mobile.android.R
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The customer's tickets as the app starts the shop, against the shop stand-in on the backend's
 * port with payments set paid (as only tests may): the ticket the customer bought is synced, its
 * template downloaded and stored; a session the server no longer knows ends.
 */
@RunWith(RobolectricTestRunner::class)
class ShopTicketJobsTest {

    companion object {
        /**
         * Set by startShop before any test runs, and reassigned when
         * sessionTheServerNoLongerKnowsEnds restarts the server in the middle of the class.
         */
        private lateinit var shop: Process

        @JvmStatic
        @BeforeClass
        fun startShop() {
            // startPaidShop returns the running server process; stopShop ends that same process.
            shop = ShopBackendJobsTest.startPaidShop(8443)
        }

        @JvmStatic
        @AfterClass
        fun stopShop() {
            // destroy only signals the process, and waitFor then blocks until it has exited, so a
            // following startShop does not meet the old process still holding port 8443.
            shop.destroy()
            shop.waitFor()
        }

        /**
         * The logged-in customer (or, anonymous, the device) buys a day ticket, in one cart with the other products
         * (the purchase screens' requests; payment answers paid).
         */
        fun buyDayTicket(anonymous: Boolean = false, others: List<CartProductDto> = emptyList()): BuyResponseDto = runBlocking {
            // Skips the purchase screens but sends the same pair of requests they send: first the
            // cart price, then the buy.
            val network = MainComponentLocator.getMainComponent(ApplicationProvider.getApplicationContext()).networkComponent
            // An adult-tariff day ticket that is always first in the cart, with others appended
            // after it, so it is product 0.
            val product = CartProductDto(
                identifier = ProductIdentifierDto("product", "vvs", "tages"),
                fields = buildJsonObject { put("tariff", "adult") },
            )
            // The price answer supplies the transaction key and the cart total that the buy
            // request must repeat; the !! assertions require the server to have filled both.
            val price = network.getCartPriceRequestHandler().getCartPrice(
                CartPriceRequestDto(cart = CartDto("EUR", null, emptyList(), listOf(product) + others, emptyList(), null)), anonymous,
            ).result
            // Products are keyed by their cart position as strings; a day ticket plus one child
            // ticket gives keys "0" and "1". The payment method is sepa, and the remaining maps
            // and list are left empty.
            network.getBuyRequestHandler().buy(
                BuyRequestDto(price.transactionKey!!, price.cart.totalPrice!!, price.cart.products.withIndex().associate { "${it.index}" to it.value },
                    mapOf("id" to "sepa"), emptyMap(), emptyMap(), emptyList()),
                anonymous,
            ).result
        }
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, not a stored value: each access asks MainComponentLocator for the component again.
     */
    private val component get() = MainComponentLocator.getMainComponent(context)

    @Before
    fun startWorkManager() {
        // Robolectric runs no startup providers, so WorkManager is initialized here before the
        // shop schedules work; the test helper's instance runs work on a synchronous executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
    }

    /**
     * Runs after every test so the static shop component does not carry a login into the next one.
     */
    @After
    fun logOut() = ShopStartTest.logOut()

    @Test
    fun boughtTicketIsSyncedDownloadedAndStored() {
        logIn()
        // Buys first so the sync has a ticket to find; single() asserts the order produced exactly
        // one purchase id.
        val purchaseId = buyDayTicket().order!!.tickets.keys.single()
        var synced = false
        var downloaded = false
        // The failure callbacks call fail; only onTicketSyncFinished and, below,
        // onAllTicketDownloadsFinished set the flags that waitUntil polls.
        val sync = object : RenteroLibraryTicketSyncEventListener2 {
            override fun onTicketSyncFinished(isDeleted: Boolean) { synced = true }
            override fun onTicketSyncFailed(status: HttpResponseStatus) = fail("sync failed: $status")
            override fun onTicketMetaDownloadStarted(count: Int) {}
            override fun onTicketMetaDownloadFinished(purchaseIds: List<String>) {}
            override fun onTicketMetaDownloadFailed(httpResponseStatus: HttpResponseStatus, purchaseIds: List<String>) =
                fail("meta download failed: $httpResponseStatus")
            override fun onTicketMetaDownloadStopped() {}
        }
        val download = object : RenteroLibraryTicketDownloadEventListener {
            override fun onTicketDownloadStarted(purchaseId: String) {}
            override fun onTicketDownloadFinished(purchaseId: String) {}
            override fun onTicketDownloadFailed(purchaseId: String, errorCode: Int) = fail("download failed: $errorCode")
            override fun onAllTicketDownloadsFinished() { downloaded = true }
        }
        // Both listeners are registered before syncTickets so no early callback is missed. They
        // are removed in finally because the registration lives on RenteroLibrary, not on this
        // test instance.
        RenteroLibrary.addTicketSyncEventListener(sync)
        RenteroLibrary.addTicketDownloadEventListener(download)
        try {
            // With these flags the sync is followed by template downloads, which is what the wait
            // for onAllTicketDownloadsFinished relies on.
            assertTrue(RenteroLibrary.syncTickets(context, false, true))
            waitUntil { synced && downloaded }
        } finally {
            RenteroLibrary.removeTicketSyncEventListener(sync)
            RenteroLibrary.removeTicketDownloadEventListener(download)
        }

        var tickets: List<BaseTicketMeta>? = null
        // getTickets answers through a callback, so the list is polled until it arrives.
        RenteroLibrary.getTickets(context) { tickets = it }
        waitUntil { tickets != null }
        val ticket = tickets!!.single { it.purchaseId == purchaseId }
        assertEquals("TagesTicket", ticket.title)
        try {
            // A purchase id the customer does not own: showTicket must throw
            // TicketNotFoundException instead of starting the ticket screen.
            RenteroLibrary.showTicket(context, "B-000000-0")
            fail("ticket screen opened for an unknown purchase")
        } catch (expected: TicketNotFoundException) {
        }
        RenteroLibrary.showTicket(context, purchaseId)
        // Robolectric records started activities, and nextStartedActivity pops the intent
        // showTicket started so its target class and ticket id extra can be checked.
        val shown = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(RenteroTicketActivity::class.java.name, shown.component?.className)
        assertEquals(purchaseId, shown.getStringExtra(RenteroTicketActivity.TICKET_ID))

        // The shop's ticket list (as the dashboard opens it) shows the ticket; a tap opens it:
        // its header, and its pages (the first with the barcode) from the downloaded template.
        val list = validTicketList()
        // The captured list intent is launched here inside a scenario so the list can be
        // inspected. The use block's value is the intent the row tap starts.
        val opened = ActivityScenario.launch<RenteroActivity>(list).use { screen ->
            var row: View? = null
            waitUntil { screen.onActivity { row = shownText(it, "TagesTicket") }; row != null }
            // The matched TextView can sit inside the clickable row, so the walk climbs through
            // parents until one is clickable. Reaching the window root without a clickable view
            // ends in a failed cast.
            while (!row!!.isClickable) row = row!!.parent as View
            row!!.performClick()
            shadowOf(context as android.app.Application).nextStartedActivity
        }
        ActivityScenario.launch<RenteroTicketActivity>(opened).use { ticketScreen ->
            var pages = emptyList<String>()
            waitUntil {
                // Ticket pages are WebViews, and each tag must be an Int for the sort that puts
                // them in page order. The shadow returns the HTML last passed to
                // loadDataWithBaseURL.
                ticketScreen.onActivity { a -> pages = all(a.window.decorView).filterIsInstance<WebView>()
                    .sortedBy { it.tag as Int }.map { shadowOf(it).lastLoadDataWithBaseURL.data }.toList() }
                // The downloaded template yields two pages for this ticket, so the wait ends once
                // both have loaded.
                pages.size == 2
            }
            ticketScreen.onActivity { assertTrue(shownText(it.findViewById<View>(R.id.rentero_ticket_header), "TagesTicket") != null) }
            // The first page must render an svg and carry both the purchase id and the adult
            // tariff's label.
            assertTrue(pages[0], pages[0].contains("<svg") && pages[0].contains(purchaseId) && pages[0].contains("Erwachsene"))
            assertTrue(pages[1], pages[1].contains("K-100001"))
            // Its menu requests the receipt: the receipt screen opens, its button sends it.
            ticketScreen.onActivity {
                // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to inflate
                // into; a true result plus a visible receipt item shows the menu offers the
                // receipt.
                val menu = android.widget.PopupMenu(it, it.window.decorView).menu
                assertTrue(it.onCreateOptionsMenu(menu) && menu.findItem(R.id.action_request_receipt).isVisible)
                // Dispatches the selection, which starts the receipt screen; its intent is then
                // popped below.
                shadowOf(it).clickMenuItem(R.id.action_request_receipt)
            }
        }
        // The receipt screen runs inside RenteroActivity. Its button sends the request, and the
        // test waits for the sent message to show.
        ActivityScenario.launch<RenteroActivity>(shadowOf(context as android.app.Application).nextStartedActivity).use { receipt ->
            receipt.onActivity { it.findViewById<View>(R.id.rentero_receipt_request_button).performClick() }
            // Read from resources, so the check follows whatever locale the app resolves.
            val sent = context.getString(R.string.eos_ms_rentero_receipt_sent)
            waitUntil { var shown = false; receipt.onActivity { shown = shownText(it, sent) != null }; shown }
        }
    }

    /**
     * The tickets of one order of several products come with the sync as a trip: the shop's ticket list shows it
     * as one row, which opens the trip's screen with its tickets.
     */
    @Test
    fun ticketsBoughtTogetherAreListedAsATripThatShowsThem() {
        logIn()
        // A child single ticket in the same cart as the day ticket: one order with two products,
        // which the sync turns into a trip.
        val child = CartProductDto(identifier = ProductIdentifierDto("product", "vvs", "einzel"), fields = buildJsonObject { put("tariff", "child") })
        buyDayTicket(others = listOf(child))
        // No listener here; waiting for the trip row's text below also waits for the sync.
        assertTrue(RenteroLibrary.syncTickets(context, false, true))
        val list = validTicketList()
        ActivityScenario.launch<RenteroActivity>(list).use { screen ->
            var row: View? = null
            // The row's title joins the order's ticket titles, giving "TagesTicket + EinzelTicket"
            // for this cart.
            waitUntil { screen.onActivity { row = shownText(it, "TagesTicket + EinzelTicket") }; row != null }
            screen.onActivity { assertEquals(null, shownText(it, "EinzelTicket")) } // the trip's tickets show only through it
            while (!row!!.isClickable) row = row!!.parent as View
            row!!.performClick()
            var shown = emptyList<String>()
            waitUntil {
                // The trip's screen is the fragment tagged TRIP_FRAGMENT_TAG. Its visible
                // TextViews are read in tree order, and the list is empty while the fragment or
                // its view is absent.
                screen.onActivity { a -> shown = a.supportFragmentManager.findFragmentByTag("TRIP_FRAGMENT_TAG")?.view
                    ?.let { all(it).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList() }.orEmpty() }
                "EinzelTicket" in shown
            }
            // the trip's name as title, then its tickets with their descriptions
            assertEquals("TagesTicket + EinzelTicket", shown.first())
            assertTrue(shown.toString(), shown.containsAll(listOf("TagesTicket", "Beliebig viele Fahrten bis Betriebsschluss", "EinzelTicket")))
        }
    }

    /**
     * The customer's past ticket (the stand-in's past order, a day ago) comes with the sync: the shop's ticket list
     * shows it on its Expired tab, not on its Valid one.
     */
    @Test
    fun pastTicketIsListedOnTheExpiredTabOnly() {
        // The past order already exists on the server, so nothing is bought; the test syncs and
        // opens the list on its Valid tab.
        logIn()
        assertTrue(RenteroLibrary.syncTickets(context, false, true))
        ActivityScenario.launch<RenteroActivity>(validTicketList()).use { screen ->
            var page: Fragment? = null // the tab's page that shows (the others are not resumed)
            // Clicks the tab whose title is the string resource tab. It then polls until the one
            // resumed TicketListFragment shows, or lacks, KurzstreckenTicket, as ticketShown
            // requires.
            fun show(tab: Int, ticketShown: Boolean) {
                screen.onActivity { a ->
                    var title = shownText(a, a.getString(tab))!!
                    while (!title.isClickable) title = title.parent as View
                    title.performClick()
                }
                waitUntil {
                    // Only the visible tab's page is resumed, so singleOrNull picks that page. If
                    // none or several are resumed, page is null, and a null page satisfies neither
                    // value of ticketShown.
                    screen.onActivity { a -> page = a.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                        .singleOrNull { it is TicketListFragment && it.isResumed } }
                    page?.view?.let { shownText(it, "KurzstreckenTicket") != null } == ticketShown
                }
            }
            // Expired must show the ticket. Valid must then lack it and be a different fragment
            // instance, so the absence comes from another page and not from the same page gone
            // stale.
            show(R.string.eos_ms_tab_name_expired, ticketShown = true)
            val expired = page
            show(R.string.eos_ms_tab_name_current, ticketShown = false)
            assertTrue(page !== expired)
        }
    }

    /** The shop's ticket list on its Valid tab, as the app's tickets screen opens it. */
    private fun validTicketList(): Intent = ActivityScenario.launch(TicketsActivity::class.java).use { app ->
        var intent: Intent? = null
        // showTicketListScreen starts the shop's activity from the tickets screen; the shadow
        // hands back that intent so callers can launch it themselves.
        app.onActivity { RenteroLibrary.showTicketListScreen(it, TicketListTabId.VALID); intent = shadowOf(it).nextStartedActivity }
        intent!!
    }

    /**
     * Depth first, each view before its children and children in index order. The sequence is
     * lazy, so firstOrNull stops walking at the first match.
     */
    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    private fun shownText(a: android.app.Activity, text: String) = shownText(a.window.decorView, text)

    /**
     * Matches the whole text of a visible TextView exactly. It returns the view itself, so callers
     * can climb to a clickable parent, or null when nothing matches.
     */
    private fun shownText(v: View, text: String) = all(v).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

    /**
     * A ticket bought without login is stored as the purchase stores it; the sync, without login,
     * sends it with its customer code and keeps it; a stored purchase the server does not list goes.
     */
    @Test
    fun ticketBoughtWithoutLoginIsKeptByTheAnonymousSync() {
        // Typed Any? so it also records the outcome: true when the sync finished, the
        // HttpResponseStatus when it failed, and null while it is still running.
        var synced: Any? = null
        val sync = object : RenteroLibraryTicketSyncEventListener2 {
            override fun onTicketSyncFinished(isDeleted: Boolean) { synced = true }
            override fun onTicketSyncFailed(status: HttpResponseStatus) { synced = status }
            override fun onTicketMetaDownloadStarted(count: Int) {}
            override fun onTicketMetaDownloadFinished(purchaseIds: List<String>) {}
            override fun onTicketMetaDownloadFailed(httpResponseStatus: HttpResponseStatus, purchaseIds: List<String>) {}
            override fun onTicketMetaDownloadStopped() {}
        }
        // Bought without login; fromDto with the current instant converts the answer into the
        // model that storeTickets takes.
        val bought = BuyResponse.fromDto(buyDayTicket(anonymous = true), java.time.Instant.now()).order!!.tickets
        val purchaseId = bought.keys.single()
        // Sets the meta object back on the ticket and keeps a reference to it, so changing
        // meta.purchaseId below changes what storeTickets stores.
        val meta = bought.getValue(purchaseId).run { getMetaObject()!!.also { setMetaObject(it) } }
        for (id in listOf("B-999999-1", purchaseId)) { // first a purchase the server does not know
            // The same bought map is stored twice, first under an id the server does not know and
            // then under the real id. Each store is awaited before the next starts.
            meta.purchaseId = id
            var stored = false
            component.ticketStorageHelper.storeTickets(bought) { stored = true }
            waitUntil { stored }
        }
        RenteroLibrary.addTicketSyncEventListener(sync)
        try {
            // Called without a login; this sync sends the stored purchases with their customer
            // code.
            assertTrue(RenteroLibrary.syncTickets(context, false, false))
            waitUntil { synced != null }
        } finally {
            RenteroLibrary.removeTicketSyncEventListener(sync)
        }

        // Must be true rather than a status, meaning the sync finished instead of failing.
        assertEquals(true, synced)
        var tickets: List<BaseTicketMeta>? = null
        RenteroLibrary.getTickets(context) { tickets = it }
        waitUntil { tickets != null }
        // Only the real purchase remains; the sync dropped the purchase that the server did not
        // list.
        assertEquals(listOf(purchaseId), tickets!!.map { it.purchaseId })
        assertTrue(tickets!!.single().isAnonymous && tickets!!.single().customerCode != null)
    }

    @Test
    fun sessionTheServerNoLongerKnowsEnds() {
        logIn()
        // The new server process drops its sessions while the app still holds its login.
        stopShop()
        startShop() // a new server: the session is gone

        var error: Throwable? = null
        // A request on the ended session must end in onError; receiving customer data fails the
        // test.
        RenteroLibrary.requestCustomerData(context, object : CustomerDataRequestCallback {
            override fun onCustomerDataReceived(customerData: Map<String, String>) = fail("data of an ended session")
            override fun onError(throwable: Throwable) { error = throwable }
        })

        waitUntil { error != null && !RenteroLibrary.isUserLoggedIn(context) } // the 401 logs out
    }

    /** The ticket screen's colour file: the sync fetches it with the manifest's htaccess; it opens with the backend's key. */
    @Test
    fun ticketColourFileComesWithTheSyncAndOpensWithTheBackendsKey() {
        logIn()
        var manifest = false
        // The colour file is fetched with the manifest's htaccess, so the manifest sync must
        // finish before the ticket sync starts.
        val listener = object : RenteroLibraryProductSyncEventListener {
            override fun onProductSyncFinished() { manifest = true }
            override fun onProductSyncFailed(httpResponseStatus: Int) = fail("manifest sync failed: $httpResponseStatus")
        }
        RenteroLibrary.addProductSyncEventListener(listener)
        assertTrue(RenteroLibrary.syncManifest(context, false))
        waitUntil { manifest }
        RenteroLibrary.removeProductSyncEventListener(listener)

        // With these flags the sync writes the colour file, and the test polls until that file
        // exists.
        assertTrue(RenteroLibrary.syncTickets(context, true, false))
        val file = FileUtils.getTicketTemplateColorFile(context)
        waitUntil { file.isFile }

        // The stored bytes are compressed and then encrypted, so they are decrypted with the AES
        // key first and gunzipped to JSON afterwards.
        val json = SymmetricKeyDecryption.gunzip(SymmetricKeyDecryption.decrypt(file.readBytes(), SymmetricKeyDecryption.getAESKey()))
        assertTrue(json, json.contains("\"color\":\"#e2001a\""))
    }

    @Test
    fun receiptIsSentForTheCustomersPurchaseOnly() {
        logIn()
        val purchaseId = buyDayTicket().order!!.tickets.keys.single()
        // The fragment is never attached to a screen; injecting it only supplies the
        // viewModelFactoryProvider that builds the ReceiptViewModel.
        val fragment = ReceiptFragment()
        component.inject(fragment)
        val receipt = fragment.viewModelFactoryProvider.create(ReceiptViewModel::class.java)

        // A purchase id that is not the customer's: the server answers 404 and the state stays
        // Initial.
        receipt.requestReceipt("B-000000-0", null)
        waitUntil { receipt.error.value != null }
        // The error must be a RenteRoException, or the cast throws.
        assertEquals(404, (receipt.error.value!!.takeValue() as RenteRoException).statusCode)
        assertEquals(ReceiptViewModel.ReceiptState.Initial, receipt.state.value)

        // The customer's own purchase then moves the state to Sent.
        receipt.requestReceipt(purchaseId, null)
        waitUntil { receipt.state.value == ReceiptViewModel.ReceiptState.Sent }
    }
}
