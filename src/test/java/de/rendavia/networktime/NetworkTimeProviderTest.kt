package de.rendavia.networktime

import android.content.Context
import androidx.test.core.app.ApplicationProvider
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
        File(context.filesDir, "networktime").deleteRecursively()
    }

    @After
    fun tearDown() {
        scopes.forEach { it.cancel() }
        server?.destroy()
    }

    private fun startStub() {
        val root = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .first { File(it, "stubs/ntp/SntpStubServer.java").exists() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, File(root, "stubs/ntp/SntpStubServer.java").path, "0").start()
        serverPort = server!!.inputStream.bufferedReader().readLine().trim().toInt()
    }

    private fun provider(servers: List<String>): NetworkTimeProvider {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scopes += it }
        return NetworkTimeProvider(context, servers, scope)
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
        server!!.destroy()
        val second = provider(emptyList())
        second.ensureTrustLevel(TrustLevel.SAME_BOOT_SOFT)
        assertTrue(second.trustLevel.satisfies(TrustLevel.SAME_BOOT_SOFT))
    }

    @Test
    fun failsWithTheErrorOfEveryServerWhenNoneAnswers() = runBlocking {
        val closedPort = DatagramSocket().use { it.localPort }
        val timeProvider = provider(listOf("localhost:$closedPort", "localhost:${closedPort + 1}"))
        try {
            timeProvider.ensureTrustLevel(TrustLevel.RUNTIME)
            fail("sync must fail")
        } catch (e: TimeSyncException) {
            assertEquals(2, (e.cause as NtpSyncException).exceptions.size)
        }
        assertEquals(TrustLevel.SYSTEM_TIME, timeProvider.trustLevel)
    }
}
