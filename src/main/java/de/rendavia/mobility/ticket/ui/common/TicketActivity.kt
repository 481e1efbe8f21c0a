/*
 * Hosts one ticket on screen. The activity injects itself from the ticket rendering component,
 * builds its view model from the intent extras and renders whatever ticket state the view model
 * publishes. Native and web view tickets get their own screens, while a centred spinner shows
 * until a ticket arrives. Both screens share one action callback, the brightness toggle and finish
 * as close, and error events from the view model close the activity.
 */
package de.rendavia.mobility.ticket.ui.common

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import de.rendavia.mobility.core.componentGetter
import de.rendavia.mobility.core.ui.ViewModelFactory
import de.rendavia.mobility.ticket.ui.TicketRenderingComponent
import de.rendavia.mobility.ticket.ui.nativeticket.NativeTicketScreen
import de.rendavia.mobility.ticket.ui.webticket.WebViewTicketScreen
import de.rendavia.networktime.TimeProvider
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Shows one ticket (extras "sourceKey" and "ticketId", optionally "primaryColor" and
 * "onPrimaryColor"), natively or as web pages, as the host's ticket use case delivers it.
 */
internal class TicketActivity : ComponentActivity() {

    /**
     * Set by the injection in onCreate; reading it earlier throws, since it is lateinit.
     */
    @Inject
    lateinit var timeProvider: TimeProvider

    @Inject
    lateinit var viewModelFactory: ViewModelFactory.Factory

    /**
     * Built lazily on first access, which comes after onCreate has injected viewModelFactory; the
     * factory gets this activity and the intent extras.
     */
    private val viewModel: TicketViewModel by viewModels { viewModelFactory.create(this, intent.extras) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the lateinit fields are set before anything,
        // including state restoration, can read them.
        componentGetter.getComponent(this, TicketRenderingComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
        // Read once at creation; both the status bar and the Compose theme use these same values.
        val primaryColor = getTicketViewPrimaryColor()
        val onPrimaryColor = getTicketViewOnPrimaryColor()
        setUpStatusBar(primaryColor)
        // Collected in lifecycleScope, so it stops when the activity is destroyed; finish runs
        // only when getOnce returns true for an event.
        lifecycleScope.launch {
            // A failed ticket (unknown, invalid) cannot be shown; the screen closes.
            viewModel.error.collect { event -> if (event.getOnce()) finish() }
        }
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(primaryColor), onPrimary = Color(onPrimaryColor))) {
                // Recomposes whenever the view model's ticket changes; null means the ticket is
                // still loading.
                val ticket by viewModel.ticket.collectAsState()
                val scope = rememberCoroutineScope()
                // Actions run in the composition's scope and are cancelled when this content
                // leaves composition; the trailing Unit makes the lambda return Unit instead of
                // the launched Job.
                val ticketAction = { actionId: String ->
                    scope.launch { viewModel.onTicketAction(this@TicketActivity, actionId) }
                    Unit
                }
                when (val ticketUi = ticket) {
                    is NativeTicketUi -> NativeTicketScreen(
                        ticket = ticketUi.ticket,
                        ticketState = ticketUi.ticketState,
                        nativeHeaderState = ticketUi.nativeHeaderState,
                        entitlementCode = ticketUi.entitlementCodeBitmap,
                        timeProvider = timeProvider,
                        animatedLogoState = ticketUi.animatedLogo,
                        securityImage = ticketUi.securityImage,
                        toggleScreenBrightness = ::toggleScreenBrightness,
                        close = ::finish,
                        ticketAction = ticketAction,
                    )
                    is WebViewTicketUi -> WebViewTicketScreen(
                        ticket = ticketUi,
                        onTicketClick = ::toggleScreenBrightness,
                        close = ::finish,
                        ticketAction = ticketAction,
                    )
                    null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
            }
        }
    }

    /** Switches between full brightness (for scanning the code) and the user's setting. */
    private fun toggleScreenBrightness() {
        val attributes = window.attributes
        // Only FULL switches back to NONE, the user's own setting; any other value, such as a
        // specific 0.5f level, becomes FULL.
        attributes.screenBrightness = if (attributes.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL) {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        }
        // Writing the attributes back is what applies the new brightness to the window.
        window.attributes = attributes
    }
}
