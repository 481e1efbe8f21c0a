package de.rendavia.mticket.fragment.location

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import de.rendavia.mticket.RenteroActivity
import de.rendavia.mticket.ShopStartTest
import de.rendavia.mticket.database.MobileShopRoomDatabase
import de.rendavia.mticket.model.location.BaseLocation
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The shop opened by its app shortcut, before the app's main screen has set its stop picker: a
 * location field offers the shop's own list of recent locations (those of earlier purchases), and
 * the one chosen stands in the product. Against the shop stand-in of stubs/shop.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LocationFragmentTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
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

    @Test
    fun recentLocationChosenStandsInTheProduct() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(Application.getProcessName() ?: context.packageName).build())
        // a stop of an earlier purchase, as the shop keeps it
        Room.databaseBuilder(context, MobileShopRoomDatabase::class.java, MobileShopRoomDatabase.DATABASE_NAME).build().apply {
            runBlocking { locationDao().insert(BaseLocation(0, "5006118", "Hauptbahnhof", "Stuttgart", null, 48.78f, 9.18f, 1000L).apply { buildCompleteName() }) }
            close()
        }
        val shop = Robolectric.buildActivity(RenteroActivity::class.java, Intent(ApplicationShortcutHandler.PRODUCT_LIST, null, context, RenteroActivity::class.java)).setup().get()
        waitFor(shop, "Kurzstrecke")
        tap(shop, "Kurzstrecke")
        waitFor(shop, "KurzstreckenTicket")
        tap(shop, "KurzstreckenTicket")
        waitFor(shop, "Price: €1.70")
        tap(shop, "Starthaltestelle")
        val recent = waitFor(shop, "Hauptbahnhof, Stuttgart")
        tap(shop, "Hauptbahnhof, Stuttgart")
        val product = waitFor(shop, "Price: €1.70")

        assertTrue(recent.toString(), "Recent locations" in recent)
        assertTrue(product.toString(), product.containsAll(listOf("Hauptbahnhof, Stuttgart", "Starthaltestelle")))
    }
}
