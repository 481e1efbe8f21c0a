/*
 * Drives account deletion through the real screens under Robolectric. The test logs in, opens the
 * info screen from the tickets screen's profile menu, clicks the delete-account row, confirms, and
 * waits for the success headline. The shop server stub runs once for the whole class, and
 * WorkManager's test host is set up before each test. Views are found by walking the window's view
 * tree and matching shown text, and each wait polls with waitUntil. Afterwards the user is logged
 * out, and a fresh login leaves them logged out.
 */
package de.rendavia.mticket

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixvatro.stuttgartjourneyplanner.tickets.TicketsActivity
import de.rendavia.mticket.ShopStartTest.Companion.logIn
import de.rendavia.mticket.ShopStartTest.Companion.waitUntil
import de.rentero.mobile.android.R
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Account deletion from the shop's info screen (the tickets screen's profile menu) against a shop
 * stand-in of its own: it deletes the stand-in's test customer.
 */
@RunWith(RobolectricTestRunner::class)
class ShopAccountDeletionTest {

    /**
     * Runs the stub server for the whole class rather than once per test.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startShop() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopShop() = ShopStartTest.stopStub()
    }

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun startWorkManager() {
        // Gives WorkManager a test host before each test, so any work the shop enqueues has
        // somewhere to run.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
    }

    /**
     * Lazily yields a view and then, depth first, every descendant of it.
     */
    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /**
     * Matches only a TextView that is shown and whose text equals the given text exactly, and
     * returns the first one in tree order or null.
     */
    private fun shown(a: android.app.Activity, text: String) =
        all(a.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

    @Test
    fun deletedAccountIsLoggedOutAndCannotLogInAgain() {
        logIn()
        // The tickets screen only supplies the intent for the info screen; use closes that
        // scenario before the intent is launched.
        val info = ActivityScenario.launch(TicketsActivity::class.java).use { app ->
            var intent: Intent? = null
            app.onActivity {
                shadowOf(it).clickMenuItem(com.ixvatro.stuttgartjourneyplanner.R.id.profile_settings)
                // Robolectric records the activity started by the menu click instead of starting
                // it, and its intent is taken from that record here.
                intent = shadowOf(it).nextStartedActivity
            }
            intent!!
        }
        ActivityScenario.launch<RenteroActivity>(info).use { screen ->
            var row: View? = null
            val option = context.getString(R.string.eos_ms_rentero_option_delete_account)
            waitUntil {
                screen.onActivity { a ->
                    // the option is the list's last row: scroll it into view
                    all(a.window.decorView).filterIsInstance<RecyclerView>().forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
                    // Idling the main looper lets the scroll lay out the new rows before the
                    // search for the option.
                    shadowOf(android.os.Looper.getMainLooper()).idle()
                    row = shown(a, option)
                }
                row != null
            }
            // The matched text view itself may not take clicks, so climbing its parents reaches
            // the row that does.
            while (!row!!.isClickable) row = row!!.parent as View
            row!!.performClick()
            var button: View? = null
            // The delete button appears only after the screen changes, so its lookup is retried
            // until it is shown.
            waitUntil { screen.onActivity { button = it.findViewById(R.id.button_delete) }; button?.isShown == true }
            button!!.performClick()
            val sent = context.getString(R.string.eos_ms_account_deletion_success_headline)
            // Success is detected only by the headline text showing on screen.
            waitUntil { var done = false; screen.onActivity { done = shown(it, sent) != null }; done }
        }
        assertFalse(RenteroLibrary.isUserLoggedIn(context))
        // The login is expected to fail now; runCatching swallows its exception so the check after
        // it still runs.
        runCatching { logIn() }
        assertFalse(RenteroLibrary.isUserLoggedIn(context))
    }
}
