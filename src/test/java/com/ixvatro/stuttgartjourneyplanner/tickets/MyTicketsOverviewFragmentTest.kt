/*
 * Starts a shop server process once for the whole class, stops it afterwards, and logs the
 * customer out after each test. The first test logs in through the session and saves one current
 * and one expired card in the card repository. It then opens the tickets activity and reads the
 * shown text of each pager page to check which card lands on which page. The second test logs in,
 * buys a day ticket, waits for it on the valid page and clicks it. It then follows the started
 * intent into the ticket activity and waits for two web views whose content includes the purchase
 * id.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets

import android.app.Application
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixvatro.stuttgartjourneyplanner.R
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository
import com.ixvatro.stuttgartjourneyplanner.tickets.fragments.ExpiredTicketsFragment
import com.ixvatro.stuttgartjourneyplanner.tickets.fragments.MyTicketsOverviewFragment
import com.ixvatro.stuttgartjourneyplanner.tickets.fragments.ValidTicketsFragment
import de.rendavia.mobileservice.login.dto.AuthorizationCredentialsDto
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mobileservice.ShopBackendJobsTest
import de.rendavia.mticket.ShopStartTest
import de.rendavia.mticket.ShopStartTest.Companion.waitUntil
import de.rendavia.mticket.ShopTicketJobsTest
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.ticket.RenteroTicketActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The tickets screen of a customer logged in to the shop (stand-in of stubs/shop, with payments set paid as only
 * tests may): its two pages list the valid time tickets and the expired ones; the valid page lists the shop tickets too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MyTicketsOverviewFragmentTest {

    companion object {
        /**
         * Kept as a Process so it can be destroyed once every test has run.
         */
        private lateinit var shop: Process

        @JvmStatic
        @BeforeClass
        fun startStub() {
            // Started once before any test, since both tests talk to the same server.
            shop = ShopBackendJobsTest.startPaidShop(8443)
        }

        @JvmStatic
        @AfterClass
        fun stopStub() {
            shop.destroy()
            // waitFor blocks until the process has exited, so a later class does not run against a
            // server still shutting down.
            shop.waitFor()
        }
    }

    /**
     * Logging out after each test keeps one test's session from carrying into the next.
     */
    @After
    fun logOut() = ShopStartTest.logOut()

    /**
     * Today shifted by offset days, in the card date format, so each card's validity is relative
     * to the run date.
     */
    private fun day(offset: Int): String {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_MONTH, offset)
        return SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY).format(c.time)
    }

    /**
     * Collects the text of every shown TextView under a view, depth first. isShown leaves out
     * views that are hidden themselves or have a hidden ancestor.
     */
    private fun texts(v: View): List<String> =
        (if (v is TextView && v.isShown) listOf(v.text.toString()) else emptyList()) +
            (if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList())

    @Test
    fun loggedInCustomersTicketsListTheValidAndTheExpiredTimeTickets() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // WorkManager must exist before the session uses it. The guard avoids a second initialize,
        // which WorkManager rejects.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        // runBlocking waits for the suspending login to finish before the cards are saved and the
        // screen is opened.
        runBlocking {
            MainComponentLocator.getMainComponent(context).session
                .login(LoginRequestDto(AuthorizationCredentialsDto("test1234", "erika@example.org")), true)
        }
        val cards = PolygoCardsRepository.getInstance(context)
        // Active, valid from two days ago for twenty days ahead, zones 1 and 2: it belongs on the
        // valid page.
        cards.saveNewPolygoCard(PolygoCardWrapper(PolygoCard("valid", "42", null, null, null, null, day(-2), day(20),
            intArrayOf(1, 2), R.string.tickettype_monthly_ticket_everyone, 2), true, true))
        // Ended thirty days ago and inactive, so it belongs only on the expired page.
        cards.saveNewPolygoCard(PolygoCardWrapper(PolygoCard("old", "41", null, null, null, null, day(-60), day(-30),
            intArrayOf(3), R.string.tickettype_week_ticket_everyone, 2), false, true))

        val tickets = Robolectric.buildActivity(TicketsActivity::class.java).setup().get()
        // Idles the main looper so the pages and their lists have bound their data.
        shadowOf(Looper.getMainLooper()).idle()
        val pager = tickets.findViewById<ViewPager>(R.id.pager)
        // Exactly two pages: valid first, then expired.
        assertEquals(listOf(tickets.getString(R.string.tickets_valid), tickets.getString(R.string.tickets_expired)),
            (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })

        // The pages are child fragments of the overview fragment, so their manager is taken from
        // it.
        val pages = tickets.supportFragmentManager.fragments.first { it is MyTicketsOverviewFragment }.childFragmentManager
        val valid = texts(pages.fragments.first { it is ValidTicketsFragment }.requireView())
        assertTrue(valid.toString(), tickets.getString(R.string.for_zone_multiple, "1, 2") in valid)
        // The expired card's zone string must not show on the valid page.
        assertTrue(valid.toString(), tickets.getString(R.string.for_zone_single, "3") !in valid)

        // Switching to page 1 and idling makes sure the expired page is created and laid out
        // before it is read.
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val expired = texts(pages.fragments.first { it is ExpiredTicketsFragment }.requireView())
        assertTrue(expired.toString(), tickets.getString(R.string.for_zone_single, "3") in expired)
        // The valid card's zone string must not show on the expired page.
        assertTrue(expired.toString(), tickets.getString(R.string.for_zone_multiple, "1, 2") !in expired)
    }

    @Test
    fun boughtShopTicketIsListedOnTheValidPageAndOpensWithItsPages() {
        // The test WorkManager replaces any earlier instance, so the ticket jobs run synchronously
        // within the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        ShopStartTest.logIn()
        // The bought order must hold exactly one ticket, or single fails; its key is the id the
        // ticket screen opens with.
        val purchaseId = ShopTicketJobsTest.buyDayTicket().order!!.tickets.keys.single()

        val tickets = Robolectric.buildActivity(TicketsActivity::class.java).setup().get()
        val valid = tickets.supportFragmentManager.fragments.first { it is MyTicketsOverviewFragment }
            .childFragmentManager.fragments.first { it is ValidTicketsFragment }.requireView()
        // The list fills from the shop asynchronously, so the test polls the shown texts for the
        // day ticket's name.
        waitUntil { "TagesTicket" in texts(valid) }
        // The first ticket card found in the page is clicked.
        valid.findViewById<View>(R.id.ticket_card).performClick()
        val opened = shadowOf(tickets).nextStartedActivity
        // The started intent must carry the bought ticket's purchase id.
        assertEquals(purchaseId, opened.getStringExtra(RenteroTicketActivity.TICKET_ID))

        // use closes the scenario after the block, which finishes the ticket activity.
        ActivityScenario.launch<RenteroTicketActivity>(opened).use { ticket ->
            var pages = emptyList<WebView>()
            waitUntil {
                // The web views are collected inside onActivity on the main thread, again on every
                // poll, since they may appear late.
                ticket.onActivity { pages = webViews(it.window.decorView) }
                // Polling ends once two web views exist and both have received HTML through
                // loadDataWithBaseURL.
                pages.size == 2 && pages.all { shadowOf(it).lastLoadDataWithBaseURL != null }
            }
            // At least one page's HTML contains the purchase id.
            assertTrue(pages.any { shadowOf(it).lastLoadDataWithBaseURL.data.contains(purchaseId) })
        }
    }

    /**
     * Collects WebViews depth first under a view, including the view itself.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) } else emptyList()
}
