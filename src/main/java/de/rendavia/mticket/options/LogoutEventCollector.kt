/*
 * Turns logout events from the view model into dialogs. Each value is unwrapped only when getOnce
 * returns true. Success then shows an info dialog, and Failure shows an error dialog built from
 * its throwable.
 */
package de.rendavia.mticket.options

import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.dialog.CustomInfoDialog
import de.rentero.mobile.android.R

import kotlinx.coroutines.flow.FlowCollector

internal class LogoutEventCollector(
    private val fragment: InfoOptionFragment,
) : FlowCollector<Event<InfoOptionViewModel.LogoutState>> {

    override suspend fun emit(value: Event<InfoOptionViewModel.LogoutState>) {
        // When getOnce returns false, the event is ignored and no dialog appears.
        if (value.getOnce()) {
            when (val state = value.takeValue()) {
                is InfoOptionViewModel.LogoutState.Success -> {
                    CustomInfoDialog.build(
                        fragment.requireContext(),
                        R.string.eos_ms_logout_success,
                        R.string.eos_ms_logout_msg,
                    )
                        .show()
                }
                is InfoOptionViewModel.LogoutState.Failure -> CustomErrorDialog.build(fragment.requireContext(), state.throwable).show()
            }
        }
    }
}
