package de.rendavia.mticket

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.location.BaseLocation
import com.ixvatro.VVSMobil.VVSEOSPointPickerActivity
import com.ixvatro.stuttgartjourneyplanner.ShellDriver
import com.ixvatro.stuttgartjourneyplanner.tickets.TicketsActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * A shop product with a start stop, from the app's start against the shop stand-in (stubs/shop) and
 * the journey-planner stand-in (stubs/efa): its location field opens the app's stop picker, whose
 * chosen stop stands in the product and goes with its price request.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ShopLocationTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
    }

    private lateinit var app: ShellDriver

    @Before
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(Application.getProcessName() ?: context.packageName).build())
        app = ShellDriver()
    }

    @After
    fun stop() {
        app.stop()
        ShopStartTest.logOut()
    }

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    private fun texts(a: Activity) = all(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()

    private fun waitFor(a: Activity, text: String): List<String> {
        var shown = emptyList<String>()
        ShopStartTest.waitUntil { shown = texts(a); shown.any { text in it } }
        return shown
    }

    private fun tap(a: Activity, text: String) {
        var v: View? = all(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }

    /** The product from the drawer's tickets of a logged-in customer: its category, then the product itself. */
    private fun product(): ActivityController<RenteroActivity> {
        ShopStartTest.logIn()
        app.drawer(2)
        val tickets = Robolectric.buildActivity(TicketsActivity::class.java, shadowOf(app.activity).nextStartedActivity).setup().get()
        ShellDriver.await { tickets.findViewById<View>(com.ixvatro.stuttgartjourneyplanner.R.id.buy_ticket) != null }
        tickets.findViewById<View>(com.ixvatro.stuttgartjourneyplanner.R.id.buy_ticket).performClick()
        val controller = Robolectric.buildActivity(RenteroActivity::class.java, shadowOf(tickets).nextStartedActivity).setup()
        val shop = controller.get()
        waitFor(shop, "Kurzstrecke")
        tap(shop, "Kurzstrecke")
        waitFor(shop, "KurzstreckenTicket")
        tap(shop, "KurzstreckenTicket")
        waitFor(shop, "Preis: €1.70")
        return controller
    }

    /** Taps the product's start stop field: the app's stop picker opens for a result, in front of the shop. */
    private fun picker(shop: ActivityController<RenteroActivity>): Pair<Intent, VVSEOSPointPickerActivity> {
        tap(shop.get(), "Starthaltestelle")
        val intent = shadowOf(shop.get()).nextStartedActivityForResult.intent
        shop.pause().stop()
        val picker = Robolectric.buildActivity(VVSEOSPointPickerActivity::class.java, intent).setup().get()
        ShellDriver.idle()
        return intent to picker
    }

    /** The picker has finished: as Android does, the shop gets its result as it comes to the front again. */
    private fun back(shop: ActivityController<RenteroActivity>, intent: Intent, picker: Activity): Activity {
        shop.restart()
        shadowOf(shop.get()).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shop.resume()
        return shop.get()
    }

    @Test
    fun stopPickedInTheAppsPickerStandsInTheProductAndGoesWithItsPrice() {
        val controller = product()
        val (intent, picker) = picker(controller)
        picker.findViewById<EditText>(com.ixvatro.stuttgartjourneyplanner.R.id.point_adding_point_textview).setText("Vaihingen")
        val suggestions = picker.findViewById<ListView>(com.ixvatro.stuttgartjourneyplanner.R.id.point_adding_stoprequest_list)
        ShellDriver.await { ShellDriver.count(suggestions) > 0 }
        ShellDriver.tapRow(suggestions, 0)
        val shop = back(controller, intent, picker)
        val product = waitFor(shop, "Vaihingen, Stuttgart")
        tap(shop, "Zahlungsart wählen")
        val payment = waitFor(shop, "PayPal")

        assertTrue(product.toString(), "Vaihingen, Stuttgart" in product)
        assertTrue(payment.toString(), "Zahlungsarten" in payment)
        // the stand-in's price answer gives back the product as it was sent
        val priced = MainComponentLocator.getMainComponent(shop).cartContextStorage.cartContext.cartPriceResponse!!.cart.products.single()
        assertEquals("5006008", priced.startLocation.id)
    }

    /** The picker left with back: the product has no start stop and does not go on to payment. */
    @Test
    fun productWithoutStartStopIsNotTakenToPayment() {
        val controller = product()
        val (intent, picker) = picker(controller)
        picker.onBackPressed()
        assertTrue(picker.isFinishing)
        val shop = back(controller, intent, picker)
        tap(shop, "Zahlungsart wählen")
        val refused = waitFor(shop, "Dieses Feld ist ein Pflichtfeld.")

        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
        assertTrue(refused.toString(), "Dieses Feld ist ein Pflichtfeld." in refused && "Zahlungsarten" !in refused)
    }

    /** The same stop under two names (its own, and as the picker showed it) is one stop, in a set too. */
    @Test
    fun sameStopUnderAnotherNameIsOneStop() {
        val stop = BaseLocation(1, "5006118", "Hauptbahnhof", "Stuttgart", "Hauptbahnhof, Stuttgart", 48.78f, 9.18f, 0)
        val picked = BaseLocation(1, "5006118", "Hauptbahnhof (tief)", "Stuttgart", "Hauptbahnhof (tief), Stuttgart", 48.78f, 9.18f, 0)

        assertEquals(stop, picked)
        assertEquals(1, hashSetOf(stop, picked).size)
    }

    /** A stop without an id, once without its complete name and once with it, is the same stop both ways round. */
    @Test
    fun stopWithAndWithoutCompleteNameAreEqualBothWays() {
        val plain = BaseLocation(1, null, "Hauptbahnhof", "Stuttgart", null, 48.78f, 9.18f, 0)
        val complete = BaseLocation(1, null, "Hauptbahnhof", "Stuttgart", "Hauptbahnhof, Stuttgart", 48.78f, 9.18f, 0)

        assertEquals(plain, complete)
        assertEquals(complete, plain)
    }
}
