package de.rendavia.mobility.subscription.ui

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import de.rendavia.mobileservice.login.dto.AuthorizationCredentialsDto
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mticket.RenteroActivity
import de.rendavia.mticket.RenteroIntentBuilder
import de.rendavia.mticket.ShopStartTest
import de.rendavia.mticket.di.product.MainComponentLocator
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The customer's subscriptions as the shop shows them from the app's start (subscription screen of
 * the shop, the mobility list and detail screens) against the shop backend stand-in on its port.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionScreensTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = ShopStartTest.startStub()

        @JvmStatic
        @AfterClass
        fun stopStub() = ShopStartTest.stopStub()
    }

    private fun nodes(v: View): List<SemanticsNode> =
        (if (v is RootForTest) flatten(v.semanticsOwner.unmergedRootSemanticsNode) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { nodes(v.getChildAt(it)) } else emptyList())

    private fun flatten(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { flatten(it) }

    private fun texts(n: SemanticsNode) = n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text }

    /** Lets the requests' threads work and the main looper deliver, until a Compose node's text starts with [text]. */
    private fun waitFor(screen: ActivityController<RenteroActivity>, text: String): List<SemanticsNode> {
        var shown = emptyList<SemanticsNode>()
        for (i in 0..150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shown = nodes(screen.get().window.decorView)
            if (shown.any { n -> texts(n).any { t -> t.startsWith(text) } }) break
            Thread.sleep(100)
        }
        return shown
    }

    /** Taps the nearest clickable node that shows [text] or holds it. */
    private fun click(shown: List<SemanticsNode>, text: String) {
        val target = shown.last { n -> n.config.contains(SemanticsActions.OnClick) && flatten(n).any { text in texts(it) } }
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun listShowsTheRunningSubscriptionAndItsDetailCancelsIt() {
        // the progress indicators spin for ever: Compose's frames come only as the clock advances, as on a device
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        val context = ApplicationProvider.getApplicationContext<Application>()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        val session = MainComponentLocator.getMainComponent(context).session
        runBlocking { session.login(LoginRequestDto(AuthorizationCredentialsDto("test1234", "erika@example.org")), false) }
        Robolectric.buildActivity(RenteroActivity::class.java, RenteroIntentBuilder().showSubscriptionManagement().create(context)).setup().use {
            val list = waitFor(it, "MonatsTicket")
            assertTrue(list.flatMap(::texts).toString(), list.any { n -> "Active subscriptions" in texts(n) })
            click(list, "MonatsTicket")
            click(waitFor(it, "Cancel subscription"), "Cancel subscription")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            var cancelled = waitFor(it, "Cancelled as of").flatMap(::texts)
            // the button panel leaves with its exit animation, which runs as the clock advances
            for (i in 0..40) if ("Cancel subscription" in cancelled) cancelled = waitFor(it, "Cancelled as of").flatMap(::texts)
            assertTrue(cancelled.toString(), cancelled.any { t -> t.startsWith("Cancelled as of") })
            assertTrue(cancelled.toString(), "Cancel subscription" !in cancelled)
        }
    }
}
