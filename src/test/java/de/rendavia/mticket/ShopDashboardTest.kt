package de.rendavia.mticket

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.PolygoOnboardingActivity
import com.ixvatro.stuttgartjourneyplanner.tickets.TicketsActivity
import de.rendavia.mticket.ShopStartTest.Companion.logIn
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId
import de.rentero.mobile.android.R
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The shop's dashboard and what it opens (vouchers, favourites), and the ticket list's credits,
 * against the shop stand-in: the shipped backend entry has none of these features, so this test
 * turns them on for its own JVM, as the backend's licence list of another operator would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ShopDashboardTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
    }

    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun features() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
        RenteroLibrary.init(context)
        val licences = BackendManager.getActiveBackend().licensesArray
        listOf("mobileShop.Dashboard", "mobileShop.ProductVoucher", "mobileShop.ProductFavourites", "mobileShop.Credit")
            .filter { it !in licences }.forEach { licences.add(it) }
    }

    @After
    fun logOut() = ShopStartTest.logOut()

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /** The views of the activity and of the dialog in front of it. */
    private fun views(a: Activity): Sequence<View> =
        all(a.window.decorView) + (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { all(it) } ?: emptySequence())

    private fun texts(a: Activity) = views(a).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()

    private fun <A : Activity> activity(scenario: ActivityScenario<A>): A {
        var activity: A? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    /** Lets the backend's answers arrive until the screen shows a text containing [text]. */
    private fun <A : Activity> waitFor(scenario: ActivityScenario<A>, text: String): List<String> {
        var shown = emptyList<String>()
        for (i in 0..100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shown = texts(activity(scenario))
            if (shown.any { text in it }) break
        }
        return shown
    }

    private fun tap(a: Activity, text: String) {
        var v: View? = views(a).first { it is TextView && it.isShown && it.text.toString() == text }
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }

    private fun type(a: Activity, id: Int, text: String) =
        all(a.findViewById(id)).filterIsInstance<EditText>().first().setText(text)

    /** The shop as the time tickets' onboarding opens it (no screen named: the backend's start screen). */
    private fun shopFromTheOnboarding(): Intent = ActivityScenario.launch(PolygoOnboardingActivity::class.java).use {
        activity(it).findViewById<View>(com.ixvatro.stuttgartjourneyplanner.R.id.buy_ticket).performClick()
        shadowOf(activity(it)).nextStartedActivity
    }

    /** The dashboard's voucher button: an unknown code is refused with the backend's word, a known one opens its product. */
    @Test
    fun dashboardFromTheOnboardingRedeemsAVoucherForItsProduct() {
        ActivityScenario.launch<RenteroActivity>(shopFromTheOnboarding()).use {
            val dashboard = waitFor(it, "Einzel- und Tagestickets")
            activity(it).findViewById<View>(R.id.rentero_dashboard_voucher_button).performClick()
            waitFor(it, "")
            type(activity(it), R.id.rentero_product_voucher_input, "WINTER")
            activity(it).findViewById<View>(R.id.continue_button).performClick()
            val refused = waitFor(it, "unbekannt")
            type(activity(it), R.id.rentero_product_voucher_input, "TAG2026")
            activity(it).findViewById<View>(R.id.continue_button).performClick()
            val product = waitFor(it, "Price:")

            assertTrue(dashboard.toString(), dashboard.containsAll(listOf("Einzel- und Tagestickets", "Zeittickets")))
            assertTrue(refused.toString(), "Gutschein WINTER ist unbekannt." in refused)
            assertTrue(product.toString(), "TagesTicket" in product)
        }
    }

    /**
     * A ticket of the dashboard's product tree is saved as favourite (an empty name is asked again);
     * back on the dashboard its favourites open the list, whose entry opens the product again.
     */
    @Test
    fun productSavedAsFavouriteIsListedFromTheDashboardAndOpensAgain() {
        val category = ActivityScenario.launch<RenteroActivity>(shopFromTheOnboarding()).use {
            waitFor(it, "Einzel- und Tagestickets")
            tap(activity(it), "Einzel- und Tagestickets")
            shadowOf(activity(it)).nextStartedActivity // the shop's own activity, on a device the same one
        }
        val again = ActivityScenario.launch<RenteroActivity>(category).use {
            waitFor(it, "EinzelTicket")
            tap(activity(it), "EinzelTicket")
            waitFor(it, "Price: €3.20")
            activity(it).findViewById<View>(R.id.rentero_favorite_add_button).performClick()
            waitFor(it, "Save as favourite")
            views(activity(it)).filterIsInstance<EditText>().last().setText(" ")
            tap(activity(it), "Save")
            val again = waitFor(it, "Name already in use")
            views(activity(it)).filterIsInstance<EditText>().last().setText("Zur Arbeit")
            tap(activity(it), "Save")
            waitFor(it, "Favourite saved")
            again
        }
        ActivityScenario.launch<RenteroActivity>(shopFromTheOnboarding()).use {
            for (i in 0..50) if (!activity(it).findViewById<View>(R.id.favourites_panel).isShown) waitFor(it, "")
            activity(it).findViewById<View>(R.id.favourites_panel).performClick()
            val list = waitFor(it, "Zur Arbeit")
            tap(activity(it), "Zur Arbeit")
            val product = waitFor(it, "Price: €3.20")

            assertTrue(again.toString(), "Name already in use" in again)
            assertTrue(list.toString(), list.containsAll(listOf("Zur Arbeit", "EinzelTicket")))
            assertTrue(product.toString(), "EinzelTicket" in product)
        }
    }

    /**
     * Logged in, the dashboard's expired tickets open the ticket list on that tab (none); its credits
     * tab lists the customer's credit that the ticket sync brought.
     */
    @Test
    fun expiredTicketsFromTheDashboardAndTheCreditsTabListTheCustomersCredit() {
        logIn()
        assertTrue(RenteroLibrary.syncTickets(context, false, false))
        val list = ActivityScenario.launch<RenteroActivity>(shopFromTheOnboarding()).use {
            waitFor(it, "Expired tickets")
            activity(it).findViewById<View>(R.id.history_button).performClick()
            shadowOf(activity(it)).nextStartedActivity
        }
        ActivityScenario.launch<RenteroActivity>(list).use {
            val expired = waitFor(it, "You have no")
            tap(activity(it), "Credits")
            val credits = waitFor(it, "Fahrtenguthaben")

            assertTrue(expired.toString(), "You have no expired tickets." in expired)
            assertTrue(credits.toString(), credits.containsAll(listOf("Fahrtenguthaben", "12,50 €")))
        }
    }
}
