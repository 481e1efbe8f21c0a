/*
 * Drives the shop under Robolectric from two app screens, the time-ticket onboarding and the
 * tickets screen, by relaunching as RenteroActivity the intent their buy button starts. Helpers
 * walk the view tree to read shown texts, tap a view by its exact text and pump the main looper
 * until a text appears. The stub serves the whole class, and each test logs out afterwards.
 */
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
import de.rentero.mobile.android.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The shop's dashboard, its voucher entry and the products' favourites need licences
 * (mobileShop.Dashboard, ProductVoucher, ProductFavourites) that the app's backend entry lacks:
 * they are tested behind the check, from the app's start against the shop stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ShopDashboardTest {

    /**
     * The stub starts once before both tests and stops after them, so both tests read the same
     * backend answers.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
    }

    @After
    fun logOut() = ShopStartTest.logOut()

    /**
     * Yields in pre-order, the view first and then each child's subtree. The sequence is lazy, so
     * first() in tap stops at the earliest match.
     */
    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /**
     * isShown needs the view and all its ancestors visible. EditTexts are TextViews, so typed text
     * and empty fields are collected too.
     */
    private fun texts(a: Activity) = all(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()

    /**
     * onActivity runs the block synchronously on the main thread, so the captured activity is set
     * once it returns.
     */
    private fun <A : Activity> activity(scenario: ActivityScenario<A>): A {
        var activity: A? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    /** Lets the backend's answers arrive until the screen shows [text]. */
    private fun <A : Activity> waitFor(scenario: ActivityScenario<A>, text: String): List<String> {
        // Runs up to 101 rounds, about ten seconds. Each round runs the looper's posted work, then
        // sleeps so network replies can land. It returns the last texts even on a miss, so
        // assertion messages show the actual screen.
        var shown = emptyList<String>()
        for (i in 0..100) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = texts(activity(scenario))
            // Matches whole texts exactly, not substrings.
            if (text in shown) break
            Thread.sleep(100)
        }
        return shown
    }

    private fun tap(a: Activity, text: String) {
        // Throws if no shown TextView has exactly this text. The loop climbs to the first
        // clickable ancestor, such as a list row around its label.
        var v: View? = all(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }

    /**
     * The time tickets' onboarding opens the shop without naming a screen: unlicensed, that is the
     * product list, not the dashboard, with no voucher button; a product offers no favourite.
     */
    @Test
    fun shopFromTheOnboardingShowsTheProductListWithoutDashboardVoucherOrFavourites() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
        // Robolectric records started activities without starting them, so the intent is taken
        // from the shadow and launched here. use() closes the onboarding first.
        val shop: Intent = ActivityScenario.launch(PolygoOnboardingActivity::class.java).use {
            activity(it).findViewById<View>(com.ixvatro.stuttgartjourneyplanner.R.id.buy_ticket).performClick()
            shadowOf(activity(it)).nextStartedActivity
        }
        ActivityScenario.launch<RenteroActivity>(shop).use {
            val list = waitFor(it, "Einzel- und Tagestickets")
            // findViewById gives null when the view is not in the hierarchy, which the assertion
            // below expects.
            val dashboard = activity(it).findViewById<View>(R.id.rentero_dashboard_voucher_button)
            tap(activity(it), "Einzel- und Tagestickets")
            waitFor(it, "EinzelTicket")
            tap(activity(it), "EinzelTicket")
            val product = waitFor(it, "Preis: €3.30")
            // isShown rather than a null check, because the button may exist but be hidden.
            val favourite = activity(it).findViewById<View>(R.id.rentero_favorite_add_button).isShown

            assertTrue(list.toString(), list.containsAll(listOf("Einzel- und Tagestickets", "Zeittickets")))
            assertFalse(list.toString(), "Gutschein einlösen" in list)
            assertNull(dashboard)
            assertTrue(product.toString(), "Preis: €3.30" in product)
            assertFalse(favourite)
        }
    }

    /**
     * Ticket users (mobileShop.ProductUserProfiles) are unlicensed: the season ticket's personalization
     * switch is a checkbox "for me", not the ticket user list; unchecked, it shows the holder's name
     * fields, which the product requires before payment.
     */
    @Test
    fun seasonTicketFromTheAppIsPersonalizedByItsCheckboxNotByATicketUser() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
        ShopStartTest.logIn()
        val shop: Intent = ActivityScenario.launch(TicketsActivity::class.java).use {
            // Lets the tickets screen's posted work run before its button is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            activity(it).findViewById<View>(com.ixvatro.stuttgartjourneyplanner.R.id.buy_ticket).performClick()
            shadowOf(activity(it)).nextStartedActivity
        }
        ActivityScenario.launch<RenteroActivity>(shop).use {
            waitFor(it, "Zeittickets")
            tap(activity(it), "Zeittickets")
            waitFor(it, "MonatsTicket")
            tap(activity(it), "MonatsTicket")
            // A lambda, so each call reads the hints of the shown fields at that moment, before
            // and after the checkbox tap.
            val names = { all(activity(it).window.decorView).filter { v -> v is EditText && v.isShown }.map { v -> (v as EditText).hint.toString() }.toList() }
            waitFor(it, "Ticket für mich")
            val forMe = names()
            tap(activity(it), "Ticket für mich")
            // Ends as soon as any shown TextView, for example an empty EditText, has empty text.
            waitFor(it, "")
            val holder = names()
            tap(activity(it), "Zahlungsart wählen")
            val required = waitFor(it, "Dieses Feld ist ein Pflichtfeld.")

            assertEquals(emptyList<String>(), forMe)
            assertEquals(listOf("Vorname*", "Nachname*"), holder) // required
            // One required-field message per name field, two in all.
            assertEquals(required.toString(), 2, required.count { t -> t == "Dieses Feld ist ein Pflichtfeld." })
        }
    }
}
