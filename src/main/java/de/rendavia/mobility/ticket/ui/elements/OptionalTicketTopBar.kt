package de.rendavia.mobility.ticket.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import de.rendavia.mobility.ticket.api.TicketAction
import de.rendavia.mobility.ticket.api.TopBarConfig

/**
 * Optional Top Bar for the Ticket Screen.
 * Shows TopBar if a TopBarConfig is available, otherwise optional Spacer configured by different possible window insets.
 *
 * @param topBarConfig config for the Top Bar.
 * @param ticketAction callback when an Action button is clicked.
 * @param showStatusBarSpacer flag if a visual Spacer for the status bar insets should be added.
 * @param content content wrapped by the Top Bar or Status Bar Spacer.
 */
@Composable
fun OptionalTicketTopBar(
    topBarConfig: TopBarConfig?,
    ticketAction: (actionId: String) -> Unit,
    showStatusBarSpacer: Boolean,
    content: @Composable ((contentModifier: Modifier) -> Unit),
) {
    // With a config, the top app bar fills the status bar area itself, in the primary color.
    if (topBarConfig != null) {
        Column {
            TopAppBar(
                title = { Text(topBarConfig.title) },
                actions = { TopBarActions(topBarConfig.actions, ticketAction) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
            // Marks the top system bar insets as used so content does not pad for space the bar
            // already covers.
            content(
                Modifier.consumeWindowInsets(
                    WindowInsets.systemBars.only(WindowInsetsSides.Top),
                ),
            )
        }
    } else if (showStatusBarSpacer) {
        Column {
            // Stands in for the bar: exactly status bar height, colored primary to match the bar
            // it replaces.
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(MaterialTheme.colorScheme.primary),
            )
            // The spacer already covers the status bar, so content must not add that padding
            // again.
            content(
                Modifier.consumeWindowInsets(
                    WindowInsets.statusBars.only(WindowInsetsSides.Top),
                ),
            )
        }
    } else {
        // No bar and no spacer: insets stay unconsumed, so content has to handle the status bar
        // itself.
        content(Modifier)
    }
}

/**
 * Shows the list of configured actions in the Top Bar.
 *
 * @param actions list of action configured for the Top Bar.
 * @param ticketAction callback when action is clicked.
 */
@Composable
private fun TopBarActions(actions: List<TicketAction>, ticketAction: (String) -> Unit) {
    // One icon button per action, in list order; an empty list shows no actions.
    actions.forEach { action ->
        IconButton(onClick = { ticketAction(action.actionId) }) {
            Icon(
                painter = painterResource(action.iconRes),
                contentDescription = stringResource(action.labelRes),
            )
        }
    }
}
