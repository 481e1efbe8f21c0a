/*
 * Runs a manifest sync while ShopStartTest.startStub is in effect for the class, then adds a
 * products widget and waits for the unique work named after ProductsWidgetUpdateWorker to finish.
 * A listener flags the end of the sync. The widget is created only after that flag is set, so the
 * update scheduled for it comes after the catalogue is stored. The test then collects the visible
 * texts of the widget's view tree and expects the two ticket names among them.
 */
package de.rendavia.mticket.services.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import de.rendavia.mticket.RenteroLibrary
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener
import de.rendavia.mticket.ShopStartTest
import de.rentero.mobile.android.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The shop's home-screen widget as Android updates it, once the manifest sync has stored the
 * catalogue of the shop stand-in: the provider schedules the update worker, which runs to its end
 * and shows the backend's top sellers on the widget.
 */
@RunWith(RobolectricTestRunner::class)
class ProductsWidgetJobsTest {

    companion object {
        /**
         * startStub runs once before all tests of the class and stopStub once after them.
         */
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
    }

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Collects depth-first the text of each visible TextView. Only a view's own visibility is
     * checked, so a TextView inside a hidden parent is still collected.
     */
    private fun texts(v: View): List<String> =
        (if (v is TextView && v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList())

    @Test
    fun widgetUpdateShowsTheTopSellersOfTheSyncedCatalogue() {
        // Installs the testing WorkManager before the sync, so WorkManager.getInstance below
        // returns it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
        var synced = false
        RenteroLibrary.addProductSyncEventListener(object : RenteroLibraryProductSyncEventListener {
            override fun onProductSyncFinished() { synced = true }
            // Turns a failed sync into an assertion error carrying the HTTP status.
            override fun onProductSyncFailed(httpResponseStatus: Int) = throw AssertionError("sync failed: $httpResponseStatus")
        })
        assertTrue(RenteroLibrary.syncManifest(context, false))
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        var state: WorkInfo.State? = null
        var id = -1

        // Polls for up to about 15 seconds (151 passes of 100 ms). Each pass runs pending
        // main-looper tasks and creates the widget once after the sync has finished. It then reads
        // the state of the single work under the worker's class name and stops once that state is
        // finished.
        for (i in 0..150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (synced && id == -1) id = widgets.createWidget(ProductsAppWidgetProvider::class.java, R.layout.mticketcore_widget_products)
            state = WorkManager.getInstance(context).getWorkInfosForUniqueWork(ProductsWidgetUpdateWorker::class.java.name).get().singleOrNull()?.state
            if (state?.isFinished == true) break
            Thread.sleep(100)
        }

        assertEquals(WorkInfo.State.SUCCEEDED, state)
        // The widget's view is read only after the work has succeeded, so it shows what the worker
        // set.
        val shown = texts(widgets.getViewFor(id))
        assertTrue(shown.toString(), shown.containsAll(listOf("TagesTicket", "EinzelTicket")))
    }
}
