/*
 * Starts the shop backend stub once per class through ShopStartTest and launches RenteroActivity
 * on its product list. It then hands an IllegalStateException to the default uncaught-exception
 * handler and polls the log message repository until the crash is queued. Finally it gives the
 * active network internet capability and runs LogWorker directly. The test expects the crash
 * message to leave the queue and the worker to report success.
 */
package de.rendavia.ticketkauf.exceptionhandler

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import de.rendavia.mticket.RenteroActivity
import de.rendavia.mticket.RenteroIntentBuilder
import de.rendavia.mticket.ShopStartTest
import de.rendavia.mticket.common.LogMessageRepositoryWrapper
import de.rendavia.mticket.services.log.LogWorker
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A crash while the shop's screens run (the shop started as the app starts it) is queued as a log
 * message, which the shop's log worker hands to the shop backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class EosDirectHTTPExceptionHandlerTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
    }

    @Test
    fun aCrashInTheShopIsQueuedAsALogMessageAndSent() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A test WorkManager must be initialised before anything in the app schedules or builds
        // work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
        val queue = LogMessageRepositoryWrapper(context).logMessageRepository
        // Only messages with this prefix count, so other queued log messages cannot affect the
        // assertions; runBlocking is needed because getAll suspends.
        val crashes = { runBlocking { queue.getAll() }.filter { it.message.startsWith("Exception: java.lang.IllegalStateException: boom") } }
        Robolectric.buildActivity(RenteroActivity::class.java, RenteroIntentBuilder().showProductList().create(context)).setup().use {
            // Calls the installed handler directly rather than throwing, so the test thread
            // survives while the handler queues the crash.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        }
        // Up to 51 rounds, each draining the main looper and then waiting 100 ms, give the crash
        // about five seconds to reach the queue.
        for (i in 0..50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (crashes().isNotEmpty()) break
            Thread.sleep(100)
        }
        assertEquals(1, crashes().size)

        // the device is online, so the log worker sends
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Adds NET_CAPABILITY_INTERNET to the active network's capabilities, so the worker sees
        // the device as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // doWork is called directly on a built worker instead of being enqueued, so the result is
        // available synchronously.
        val sent = runBlocking { TestListenableWorkerBuilder<LogWorker>(context).build().doWork() }

        assertTrue(crashes().isEmpty())
        assertEquals(ListenableWorker.Result.success(), sent)
    }
}
