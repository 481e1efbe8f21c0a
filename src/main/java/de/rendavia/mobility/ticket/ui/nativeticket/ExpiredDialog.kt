/*
 * Shows an alert telling the user the ticket has expired; tapping OK and dismissing the dialog
 * both call the same close callback.
 */
package de.rendavia.mobility.ticket.ui.nativeticket

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import de.rendavia.mobility.ticket.ui.R

@Composable
fun ExpiredDialog(
    close: () -> Unit,
) {
    // Nothing here hides the dialog itself; it stays shown for as long as the caller keeps
    // composing it.
    AlertDialog(onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = close, modifier = Modifier.testTag("expiredDialogOkTag")) {
                // The OK label comes from the platform's built-in strings, not the app's
                // resources.
                Text(text = stringResource(android.R.string.ok))
            }
        },
        modifier = Modifier.testTag("expiredDialogTag"),
        title = {
            Text(text = stringResource(R.string.eos_mob_ticket__ticket_expired_title))
        },
        text = {
            Text(text = stringResource(R.string.eos_mob_ticket__ticket_expired_message))
        }
    )
}
