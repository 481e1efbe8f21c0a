package de.rendavia.mticket

import com.ixvatro.efa.EfaStub
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import de.rendavia.mobileservice.login.dto.AuthorizationCredentialsDto
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The shop as the app starts it (Application: backend "vvs-live", init) against the shop backend
 * stand-in of stubs/shop on the backend's own port: the product list syncs the manifest and shows
 * the catalogue's categories.
 */
@RunWith(RobolectricTestRunner::class)
class ShopStartTest {

    companion object {
        private lateinit var stub: Process

        @JvmStatic
        @BeforeClass
        fun startStub() {
            val root = generateSequence(File("").absoluteFile) { it.parentFile }
                .first { File(it, "stubs/shop/ShopStubServer.java").exists() }
            System.setProperty("javax.net.ssl.trustStore", File(root, "stubs/shop/shopstub-trust.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "shopstub")
            stub = EfaStub.start("stubs/shop/ShopStubServer.java", 8443)
        }

        @JvmStatic
        @AfterClass
        fun stopStub() {
            stub.destroy()
            stub.waitFor()
        }

        /** Lets the shop's threads work and the main looper deliver until [done]; fails after 15 s. */
        fun waitUntil(done: () -> Boolean) {
            for (i in 0..150) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(100)
            }
            fail("timed out")
        }

        /** Logs the stand-in's test customer in through the shop's session. */
        fun logIn(password: String = "test1234") = runBlocking {
            MainComponentLocator.getMainComponent(ApplicationProvider.getApplicationContext())
                .session.login(LoginRequestDto(AuthorizationCredentialsDto(password, "erika@example.org")), true)
        }

        /**
         * The shop lives on between tests (its component is static): a test ends logged out, and
         * the next login screen starts empty (it offers the last address tried).
         */
        fun logOut() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            MainComponentLocator.getMainComponent(context).sharedPrefsWrapper.removePreference(MobileShopPrefKey.LAST_LOGIN_ATTEMPT_USERNAME)
            if (!RenteroLibrary.isUserLoggedIn(context)) return
            var done = false
            RenteroLibrary.logoutCurrentUser(context) { done = true }
            waitUntil { done }
        }
    }

    /** On a device the manifest's androidx.startup provider starts WorkManager; Robolectric runs no providers. */
    @Before
    fun startWorkManager() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(Application.getProcessName() ?: context.packageName).build())
    }

    private fun texts(v: View): List<String> =
        (if (v is TextView && v.isShown) listOf(v.text.toString()) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList())

    /** Lets the syncs' threads work and the main looper deliver, until the screen shows [text]. */
    private fun <A : android.app.Activity> waitFor(scenario: ActivityScenario<A>, text: String): List<String> {
        var shown = emptyList<String>()
        for (i in 0..150) {
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { shown = texts(it.window.decorView) }
            if (text in shown) break
            Thread.sleep(100)
        }
        return shown
    }

    @Test
    fun productListFromTheStartShowsTheCataloguesCategories() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        ActivityScenario.launch<RenteroActivity>(RenteroIntentBuilder().showProductList().create(context)).use {
            val shown = waitFor(it, "Einzel- und Tagestickets")
            assertTrue(shown.toString(), "Einzel- und Tagestickets" in shown && "Zeittickets" in shown)
            // the backend's inline message: static messages, opened with the manifest's htaccess
            assertTrue("Tickets kaufen Sie hier." in waitFor(it, "Tickets kaufen Sie hier."))
        }
    }
}
