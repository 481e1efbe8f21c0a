/*
 * Runs NetworkTimeProvider against an SNTP stub server started as a separate Java process, whose
 * port is read from the first line it prints. Every provider is built through provider(), which
 * registers its coroutine scope so tearDown can cancel it, and setUp deletes the networktime
 * folder under filesDir before each test. The tests raise trust with ensureTrustLevel, which
 * throws TimeSyncException when the level cannot be reached. They then compare trustLevel, and the
 * skew of instant against the host clock, with a 5 s tolerance.
 */
package de.rendavia.networktime

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.rendavia.mticket.common.NetworkTimeModule
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.networktime.device.DeviceTimeProvider
import de.rendavia.networktime.model.TrustLevel
import de.rendavia.networktime.ntp.NtpSyncException
import java.io.File
import java.net.DatagramSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The trusted clock against the SNTP stand-in of stubs/ntp, started as its own process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetworkTimeProviderTest {

    private lateinit var context: Context
    private var server: Process? = null
    private var serverPort = 0
    private val scopes = mutableListOf<CoroutineScope>()

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // Removes whatever an earlier test left in this folder, so state stored by one test cannot
        // raise the starting trust level of the next.
        File(context.filesDir, "networktime").deleteRecursively()
    }

    @After
    fun tearDown() {
        // Scopes are cancelled before the server process is destroyed, so no provider is still
        // syncing when its server disappears.
        scopes.forEach { it.cancel() }
        server?.destroy()
    }

    /** Starts the stand-in as the README says; port 0 picks a free one. */
    private fun startStub(port: Int = 0) {
        // Walks up from the working directory through its parents until one contains the stub's
        // source, so the test runs from the module directory or from the tree's root alike.
        val root = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .first { File(it, "stubs/ntp/SntpStubServer.java").exists() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, File(root, "stubs/ntp/SntpStubServer.java").path, port.toString()).start()
        // Blocks until the stub prints its port. With port 0 this is the only way to learn the
        // port it actually bound, and output that is not a number makes toInt throw.
        serverPort = server!!.inputStream.bufferedReader().readLine().trim().toInt()
    }

    private fun provider(servers: List<String>, device: DeviceTimeProvider = DeviceTimeProvider()): NetworkTimeProvider {
        // SupervisorJob keeps one failing child from cancelling the whole scope, and every scope
        // is recorded so tearDown can cancel it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scopes += it }
        return NetworkTimeProvider(context, servers, scope, device)
    }

    /** A device whose clock is set [offset] ms off, running for [uptime] ms more. */
    private fun device(offset: Long, uptime: Long) = object : DeviceTimeProvider() {
        // For example, device(hour, hour) reads a wall clock 3,600,000 ms ahead and an elapsed
        // realtime 3,600,000 ms larger than the host's.
        override val systemTime get() = System.currentTimeMillis() + offset
        override val elapsedRealtime get() = super.elapsedRealtime + uptime
    }

    /**
     * The absolute distance in ms between the provider's time and the host clock, so the sign of
     * the error does not matter.
     */
    private fun skew(timeProvider: TimeProvider) = Math.abs(timeProvider.instant.toEpochMilli() - System.currentTimeMillis())

    @Test
    @Config(application = com.ixvatro.VVSMobil.Application::class) // the app's start creates the shop
    fun theShopsClockIsTheDevicesUntilTheServerOfItsSettingAnswers() = runBlocking {
        val shopTime = MainComponentLocator.getMainComponent(context).networkTimeUtils
        val clock = NetworkTimeModule.timeProvider(context) // the one behind the shop's network time
        try {
            // No server is running yet, so RUNTIME cannot be reached and the clock must stay at
            // SYSTEM_TIME.
            clock.ensureTrustLevel(TrustLevel.RUNTIME)
            fail("trusted without a server")
        } catch (e: TimeSyncException) {
            assertEquals(TrustLevel.SYSTEM_TIME, clock.trustLevel)
        }

        startStub(12300) // the port of networktime_ntp_servers
        clock.ensureTrustLevel(TrustLevel.RUNTIME)

        assertEquals(TrustLevel.RUNTIME, clock.trustLevel)
        // The shop's network time now agrees with the host clock, which shows it is read from the
        // clock that was just synced.
        assertTrue(Math.abs(shopTime.networkTime - System.currentTimeMillis()) < 5_000)
    }

    @Test
    fun aWrongDeviceClockIsCorrectedUntilItIsSetBackAfterAReboot() = runBlocking {
        val hour = 3_600_000L
        startStub()
        val synced = provider(listOf("localhost:$serverPort"), device(hour, uptime = hour))
        // Before syncing, the provider follows the shifted device clock, so its skew exceeds
        // 3,600,000 − 5,000 = 3,595,000 ms.
        assertTrue(skew(synced) > hour - 5_000)
        synced.ensureTrustLevel(TrustLevel.RUNTIME)
        assertTrue(skew(synced) < 5_000)
        scopes.removeAt(0).cancel()
        // Gives the cancelled scope's coroutines time to stop before the next provider reads what
        // was stored.
        Thread.sleep(200)

        // after a reboot the stored offset still corrects the clock, as far as the system time is concerned
        val rebooted = provider(emptyList(), device(hour, uptime = 0))
        rebooted.ensureTrustLevel(TrustLevel.SYSTEM_TIME_OFFSET)
        assertEquals(TrustLevel.SYSTEM_TIME_OFFSET, rebooted.trustLevel)
        // The stored offset cancels the hour that the device clock is ahead, bringing the skew
        // under 5 s without any server.
        assertTrue(skew(rebooted) < 5_000)
        scopes.removeAt(0).cancel()
        Thread.sleep(200)

        // a clock set back below the stored system time leaves only the system time, untrusted
        val setBack = provider(emptyList(), device(-hour, uptime = 0))
        try {
            setBack.ensureTrustLevel(TrustLevel.SYSTEM_TIME_OFFSET)
            fail("a clock set back still trusted")
        } catch (e: TimeSyncException) {
            assertEquals(TrustLevel.SYSTEM_TIME, setBack.trustLevel)
        }
        // With trust back at SYSTEM_TIME, no offset is applied and the provider shows the device
        // clock, an hour behind.
        assertTrue(skew(setBack) > hour - 5_000)
    }

    @Test
    fun syncsWithTheNtpServerAndKeepsTheReferenceForTheNextStart() = runBlocking {
        startStub()
        val first = provider(listOf("localhost:$serverPort"))
        assertEquals(TrustLevel.SYSTEM_TIME, first.trustLevel)

        first.ensureTrustLevel(TrustLevel.RUNTIME)

        assertEquals(TrustLevel.RUNTIME, first.trustLevel)
        val skew = first.instant.toEpochMilli() - System.currentTimeMillis()
        assertTrue("network time off by $skew ms", Math.abs(skew) < 5_000)

        // the same boot: a new provider trusts the stored reference without asking the server
        scopes.removeAt(0).cancel()
        Thread.sleep(200)
        // With the server gone and an empty server list, the second provider can only reach trust
        // through the stored reference.
        server!!.destroy()
        val second = provider(emptyList())
        second.ensureTrustLevel(TrustLevel.SAME_BOOT_SOFT)
        // satisfies is used instead of equality because any level at least as strong as
        // SAME_BOOT_SOFT passes.
        assertTrue(second.trustLevel.satisfies(TrustLevel.SAME_BOOT_SOFT))
    }

    @Test
    fun failsWithTheErrorOfEveryServerWhenNoneAnswers() = runBlocking {
        // Binds an ephemeral UDP port and closes the socket at once, which yields a port with
        // nothing listening; the next port up serves as a second unanswered server.
        val closedPort = DatagramSocket().use { it.localPort }
        val timeProvider = provider(listOf("localhost:$closedPort", "localhost:${closedPort + 1}"))
        try {
            timeProvider.ensureTrustLevel(TrustLevel.RUNTIME)
            fail("sync must fail")
        } catch (e: TimeSyncException) {
            // The cause collects one exception per configured server, so two servers give two
            // entries.
            assertEquals(2, (e.cause as NtpSyncException).exceptions.size)
        }
        assertEquals(TrustLevel.SYSTEM_TIME, timeProvider.trustLevel)
    }
}
