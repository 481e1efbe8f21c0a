package de.rendavia.mticket

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ixvatro.stuttgartjourneyplanner.tickets.TicketsActivity
import de.rendavia.mobileservice.payment.dto.PaymentRemoveRequestDto
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.BrowserData
import de.rendavia.mticket.model.buy.BuyRequestBody
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The shop's screens as a user meets them from the app's tickets screen, against the shop backend
 * stand-in of stubs/shop (started as ShopStartTest does): product and its price, login,
 * password reset, personal data and the information screen. A tall screen keeps every row laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ShopScreensTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
    }

    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** On a device the manifest's androidx.startup provider starts WorkManager; Robolectric runs no providers. */
    @Before
    fun startWorkManager() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(Application.getProcessName() ?: context.packageName).build())
    }

    @After
    fun logOut() = ShopStartTest.logOut()

    private fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /** The views of the activity and of the dialog in front of it. */
    private fun views(a: Activity): Sequence<View> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return all(a.window.decorView) + (dialog?.window?.decorView?.let { all(it) } ?: emptySequence())
    }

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
            idle()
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

    private fun view(a: Activity, name: String): View =
        views(a).first { it.id != View.NO_ID && it.id == a.resources.getIdentifier(name, "id", a.packageName) }

    private fun type(field: View, text: String) =
        (if (field is EditText) field else all(field).filterIsInstance<EditText>().first()).setText(text)

    /** The tickets screen of the app's drawer, and the shop screen that the given view of it starts. */
    private fun fromTheAppsTickets(button: String): Intent {
        ActivityScenario.launch(TicketsActivity::class.java).use {
            idle()
            val tickets = activity(it)
            view(tickets, button).performClick()
            return shadowOf(tickets).nextStartedActivity
        }
    }

    /** From the shop's categories, the single ticket's product screen, priced for one zone. */
    private fun einzelTicket(scenario: ActivityScenario<RenteroActivity>): List<String> {
        waitFor(scenario, "Einzel- und Tagestickets")
        tap(activity(scenario), "Einzel- und Tagestickets")
        waitFor(scenario, "EinzelTicket")
        tap(activity(scenario), "EinzelTicket")
        return waitFor(scenario, "Preis: €3.30")
    }

    /** The bank account's parameter fields (holder, IBAN), once the screen shows them. */
    private fun bankAccountInputs(scenario: ActivityScenario<RenteroActivity>): List<View> {
        for (i in 0..100) if (views(activity(scenario)).count { v -> v is EditText && v.isShown } < 2) idle()
        return views(activity(scenario)).filter { v -> v is EditText && v.isShown }.toList()
    }

    private fun logIn(scenario: ActivityScenario<RenteroActivity>, password: String) {
        val a = activity(scenario)
        type(view(a, "rentero_login_email_input"), "erika@example.org")
        type(view(a, "rentero_login_password_input"), password)
        view(a, "rentero_login_login_button").performClick()
    }

    private fun loggedIn() {
        ActivityScenario.launch<RenteroActivity>(RenteroIntentBuilder().showLogin().create(context)).use {
            idle()
            logIn(it, "test1234")
            for (i in 0..100) if (!RenteroLibrary.isUserLoggedIn(context)) idle()
        }
    }

    /**
     * The manifest's sign-in service is not offered: connect login needs a licence (mobileShop.Connect) that the backend entry lacks.
     * Back on the app's tickets screen, its toolbar offers "Profil" right after the login.
     */
    @Test
    fun loginFromTheAppsTicketsShowsTheBackendsRefusalThenLogsIn() {
        RenteroLibrary.syncManifest(context, false) // as the app's start does (VVSEOSUptradeLib)
        for (i in 0..100) if (!RenteroLibrary.hasSyncedManifest()) idle()
        val screen = Robolectric.buildActivity(TicketsActivity::class.java).setup()
        idle()
        val tickets = screen.get()
        val before = texts(tickets)
        view(tickets, "login_register_button").performClick()
        ActivityScenario.launch<RenteroActivity>(shadowOf(tickets).nextStartedActivity).use {
            idle()
            val connect = view(activity(it), "rentero_login_login_button_double").isShown
            logIn(it, "wrong")
            val refused = waitFor(it, "falsch")
            ShadowDialog.getLatestDialog().dismiss()
            logIn(it, "test1234")
            for (i in 0..100) if (!activity(it).isFinishing) idle()

            assertFalse(connect)
            assertTrue(refused.toString(), "Benutzername oder Passwort ist falsch." in refused)
            assertTrue(RenteroLibrary.isUserLoggedIn(context))
            assertTrue(activity(it).isFinishing)
        }
        screen.pause().resume()
        idle()

        assertFalse(before.toString(), "Profil" in before)
        assertTrue(texts(tickets).toString(), "Profil" in texts(tickets))
    }

    @Test
    fun loginWithEmptyFieldsMarksBothAsRequiredAndSendsNothing() {
        ActivityScenario.launch<RenteroActivity>(RenteroIntentBuilder().showLogin().create(context)).use {
            idle()
            type(view(activity(it), "rentero_login_email_input"), "") // the address an earlier login left
            view(activity(it), "rentero_login_login_button").performClick()
            idle(300)

            assertEquals(2, texts(activity(it)).count { text -> text == "Dieses Feld ist ein Pflichtfeld." })
            assertFalse(RenteroLibrary.isUserLoggedIn(context))
        }
    }

    @Test
    fun passwordResetAsksForTheAddressAndShowsTheBackendsAnswer() {
        ActivityScenario.launch<RenteroActivity>(RenteroIntentBuilder().showLogin().create(context)).use {
            idle()
            type(view(activity(it), "rentero_login_email_input"), "") // the address an earlier login left
            view(activity(it), "rentero_login_forgot_password_button").performClick()
            idle()
            tap(activity(it), "OK")
            idle()
            val empty = texts(activity(it))
            type(view(activity(it), "forgotpassword_username"), "erika@example.org")
            tap(activity(it), "OK")
            val answered = waitFor(it, "ein Konto hat")

            assertTrue(empty.toString(), "Dieses Feld ist ein Pflichtfeld." in empty)
            assertTrue(answered.toString(), "Falls erika@example.org ein Konto hat, ist eine E-Mail unterwegs." in answered)
        }
    }

    /** A new customer signs up from the login screen: an address that has an account is refused, another one is made and logged in. */
    @Test
    fun signUpFromTheLoginScreenRefusesATakenAddressThenLogsTheNewCustomerIn() {
        ActivityScenario.launch<RenteroActivity>(RenteroIntentBuilder().showLogin().create(context)).use {
            idle()
            view(activity(it), "rentero_login_register_button").performClick()
            for (i in 0..100) if (views(activity(it)).count { v -> v is EditText && v.isShown } < 5) idle()
            val inputs = views(activity(it)).filter { v -> v is EditText && v.isShown }.toList()
            listOf("Max", "Muster", "erika@example.org", "", "geheim123").forEachIndexed { i, text -> type(inputs[i], text) }
            view(activity(it), "rentero_bottom_navigation_button").performClick()
            val taken = waitFor(it, "schon ein Konto")
            type(inputs[2], "max@example.org")
            view(activity(it), "rentero_bottom_navigation_button").performClick()
            waitFor(it, "Willkommen")
            tap(activity(it), "OK")
            for (i in 0..100) if (!RenteroLibrary.isUserLoggedIn(context)) idle()

            assertTrue(taken.toString(), "Mit dieser E-Mail gibt es schon ein Konto." in taken)
            assertEquals("max@example.org", RenteroLibrary.getUsername(context))
        }
    }

    /**
     * Logged in, the app's tickets screen opens the product list: a category, its single ticket, a
     * price for the form, and the zones dialog, which takes no empty answer (one zone is required);
     * the zones typed in stand in the form, price it (two zones cost more than the one-zone price
     * first shown), and the ticket goes on to the payment methods.
     */
    @Test
    fun productFromTheAppTakesItsZonesAndIsPricedForPayment() {
        loggedIn()
        ActivityScenario.launch<RenteroActivity>(fromTheAppsTickets("buy_ticket")).use {
            val oneZone = einzelTicket(it)
            views(activity(it)).first { v -> v.javaClass.simpleName == "EosUiListItem" && v.isShown }.performClick()
            idle()
            tap(activity(it), "OK")
            idle()
            val noZone = texts(activity(it))
            val inputs = views(activity(it)).filterIsInstance<EditText>().toList()
            type(inputs[0], "1")
            type(inputs[1], "2")
            tap(activity(it), "OK")
            val zones = waitFor(it, "Preis: €3.90")

            assertTrue(oneZone.toString(), oneZone.containsAll(listOf("Preis: €3.30", "Zonen", "Anzahl"))) // fields under their labels
            assertTrue(noZone.toString(), "Dieses Feld ist ein Pflichtfeld." in noZone)
            assertTrue(zones.toString(), zones.containsAll(listOf("1, 2", "Preis: €3.90", "Zahlungsart wählen")))
            assertFalse(view(activity(it), "eos_quickcheckout_container").isShown) // behind the backend's quick checkout licence
        }
    }

    @Test
    fun personalDataShowsTheStoredDataAndKeepsARequiredFieldFromBeingEmptied() {
        loggedIn()
        ActivityScenario.launch<RenteroActivity>(RenteroIntentBuilder().showPersonalData().create(context)).use {
            waitFor(it, "Erika")
            val stored = views(activity(it)).filterIsInstance<EditText>().map { e -> e.text.toString() }.toList()
            views(activity(it)).filterIsInstance<EditText>().first().setText("")
            view(activity(it), "rentero_bottom_navigation_button").performClick()
            idle(300)

            assertEquals(listOf("Erika", "Mustermann", "erika@example.org", ""), stored)
            assertTrue("Dieses Feld ist ein Pflichtfeld." in texts(activity(it)))
        }
    }

    /** The app's tickets screen's menu opens the information screen, whose options follow the login; its account card logs out. */
    @Test
    fun informationFromTheAppListsTheLoggedInCustomersOptions() {
        loggedIn()
        val info = ActivityScenario.launch(TicketsActivity::class.java).use {
            idle()
            shadowOf(activity(it)).clickMenuItem(com.ixvatro.stuttgartjourneyplanner.R.id.profile_settings)
            shadowOf(activity(it)).nextStartedActivity
        }
        ActivityScenario.launch<RenteroActivity>(info).use {
            val shown = waitFor(it, "Konto löschen")

            assertTrue(shown.toString(), shown.containsAll(listOf("Information", "erika@example.org", "Persönliche Daten", "Zahlungsarten")))
            // subscriptions need a licence (mobileShop.SubscriptionManagement) that the backend entry lacks
            assertFalse(shown.toString(), "Abonnements" in shown)
            tap(activity(it), "erika@example.org")
            idle()
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            for (i in 0..100) if (RenteroLibrary.isUserLoggedIn(context)) idle()
            assertFalse(RenteroLibrary.isUserLoggedIn(context))
        }
    }

    /** A long press on the information screen's footer opens the debug pages; their backends page lists the app's backend, chosen. */
    @Test
    fun informationFootersLongPressListsTheAppsBackendAmongTheDebugPages() {
        val info = ActivityScenario.launch(TicketsActivity::class.java).use {
            idle()
            shadowOf(activity(it)).clickMenuItem(com.ixvatro.stuttgartjourneyplanner.R.id.profile_settings)
            shadowOf(activity(it)).nextStartedActivity
        }
        ActivityScenario.launch<RenteroActivity>(info).use {
            waitFor(it, "Information")
            view(activity(it), "options_footer").performLongClick()
            idle()
            tap(activity(it), "Backends")
            val backends = waitFor(it, "vvs-live")
            val row = views(activity(it)).filterIsInstance<eos.uptrade.ui_components.EosUiListItem>().first { r -> r.isShown && r.subtitleText.toString() == "vvs-live" }

            assertTrue(backends.toString(), "VVS" in backends)
            assertTrue(row.isChecked)
        }
    }

    /**
     * Logged in, a ticket of the product screen goes on to the payment methods, with one chosen to
     * the summary, whose purchase asks for the password once more; the stand-in's payment answers
     * unpaid, and the customer reads the refusal.
     */
    @Test
    fun purchaseFromTheProductScreenIsConfirmedAndRefusedUnpaid() {
        loggedIn()
        ActivityScenario.launch<RenteroActivity>(fromTheAppsTickets("buy_ticket")).use {
            einzelTicket(it)
            tap(activity(it), "Zahlungsart wählen")
            waitFor(it, "Lastschrift")
            tap(activity(it), "Lastschrift")
            val summary = waitFor(it, "Jetzt kaufen")
            tap(activity(it), "Jetzt kaufen")
            val confirm = waitFor(it, "erika@example.org")
            type(view(activity(it), "rentero_login_password_input"), "test1234")
            view(activity(it), "rentero_login_login_button").performClick()
            val refused = waitFor(it, "abgeschlossen")

            assertTrue(summary.toString(), summary.containsAll(listOf("Kauf bestätigen", "Preis: €3.30")))
            assertTrue(confirm.toString(), "Kauf bestätigen" in confirm)
            assertTrue(refused.toString(), "Lastschrift: Die Zahlung wurde nicht abgeschlossen." in refused)
        }
    }

    /** A screen that opened a payment page: it records the request code of the result it gets. */
    class PaymentPageOpener : Fragment() {
        var requestCode = 0

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            this.requestCode = requestCode
        }
    }

    /**
     * A payment page whose browser data names no done URL ends at the done URL of the buy
     * request's payment fields; the browser's return there goes to the screen that opened the page.
     */
    @Test
    fun paymentPageReturnsToTheBuyRequestsDoneUrl() {
        Robolectric.buildActivity(RenteroActivity::class.java, RenteroIntentBuilder().showLogin().create(context)).setup().use { shop ->
            val opener = PaymentPageOpener()
            shop.get().supportFragmentManager.beginTransaction().add(opener, "payment").commitNow()
            val page = BrowserData().apply { setRedirectUrl("https://pay.example.org/start") }
            val body = BuyRequestBody().apply { setPaymentFields(mapOf("done_url" to "rentero-payment://done")) }
            shop.get().generateRedirectUrl(page, opener, 7, body)
            shop.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("rentero-payment://done?status=paid")))
            assertEquals(7, opener.requestCode)
        }
    }

    /**
     * The information screen's payment methods offer the bank account to store: its parameters
     * (holder and IBAN) are entered and saved, the list shows it stored with them, and the stored
     * account's screen deletes it again.
     */
    @Test
    fun paymentMethodsStoreABankAccountWithItsParametersAndDeleteIt() {
        loggedIn()
        val info = ActivityScenario.launch(TicketsActivity::class.java).use {
            idle()
            shadowOf(activity(it)).clickMenuItem(com.ixvatro.stuttgartjourneyplanner.R.id.profile_settings)
            shadowOf(activity(it)).nextStartedActivity
        }
        ActivityScenario.launch<RenteroActivity>(info).use {
            waitFor(it, "Zahlungsarten")
            tap(activity(it), "Zahlungsarten")
            waitFor(it, "Bankkonto")
            tap(activity(it), "Bankkonto")
            val inputs = bankAccountInputs(it)
            type(inputs[0], "Erika Mustermann")
            type(inputs[1], "DE89 3704 0044 0532 0130 00")
            tap(activity(it), "Speichern")
            val stored = waitFor(it, "Mustermann, DE89")
            tap(activity(it), "Bankkonto")
            idle()
            shadowOf(activity(it)).clickMenuItem(de.rentero.mobile.android.R.id.action_delete)
            val removed = waitFor(it, "entfernt")
            tap(activity(it), "OK")
            val offered = waitFor(it, "hinterlegen")

            assertTrue(stored.toString(), "Erika Mustermann, DE89 3704 0044 0532 0130 00" in stored)
            assertTrue(removed.toString(), "Die Zahlungsart Bankkonto wurde entfernt." in removed)
            assertTrue(offered.toString(), "Konto für die Lastschrift hinterlegen" in offered)
        }
    }

    /**
     * In a purchase, the bank account is stored from the payment methods: the form requires its
     * holder (and sends nothing), the backend refuses a wrong IBAN at its field, and the account
     * stored with a right one is offered stored and goes on to the summary.
     */
    @Test
    fun purchaseStoresTheBankAccountItPaysWith() {
        loggedIn()
        ActivityScenario.launch<RenteroActivity>(fromTheAppsTickets("buy_ticket")).use {
            einzelTicket(it)
            tap(activity(it), "Zahlungsart wählen")
            waitFor(it, "Bankkonto")
            tap(activity(it), "Bankkonto")
            val inputs = bankAccountInputs(it)
            type(inputs[1], "DE88 3704 0044 0532 0130 00")
            tap(activity(it), "Speichern")
            idle(300)
            val empty = texts(activity(it))
            type(inputs[0], "Erika Mustermann")
            tap(activity(it), "Speichern")
            val refused = waitFor(it, "ungültig")
            type(inputs[1], "DE89 3704 0044 0532 0130 00")
            tap(activity(it), "Speichern")
            val stored = waitFor(it, "Mustermann, DE89")
            tap(activity(it), "Bankkonto")
            val summary = waitFor(it, "Jetzt kaufen")
            runBlocking { MainComponentLocator.getMainComponent(context).getNetworkComponent().getPaymentHandler().removePayment(PaymentRemoveRequestDto("konto")) }

            assertTrue(empty.toString(), "Dieses Feld ist ein Pflichtfeld." in empty)
            assertTrue(refused.toString(), refused.containsAll(listOf("Zahlungsdaten", "Diese IBAN ist ungültig.")))
            assertTrue(stored.toString(), "Erika Mustermann, DE89 3704 0044 0532 0130 00" in stored)
            assertTrue(summary.toString(), summary.containsAll(listOf("Kauf bestätigen", "Preis: €3.30")))
        }
    }
}
