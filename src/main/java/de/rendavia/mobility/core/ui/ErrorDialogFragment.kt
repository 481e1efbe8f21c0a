/*
 * Shows a Material alert dialog for a HandleResult.DialogError read from its arguments. It reports
 * the user's choice back through the parent fragment manager's fragment result API. onCreate loads
 * the error before onCreateDialog reads it. OK cancels the dialog, which reports NONE. Retry is
 * shown only when allowRetry is set and reports RETRY.
 */
package de.rendavia.mobility.core.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import de.rendavia.mobility.core.R
import de.rendavia.mobility.core.exceptionhandling.HandleResult

internal class ErrorDialogFragment : DialogFragment() {

    companion object {
        internal val EXTRA_HANDLE_RESULT = "${ErrorDialogFragment::class.java.name}.HANDLE_RESULT"
    }

    private lateinit var handleResult: HandleResult.DialogError

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments are missing or hold no DialogError, a generic error is used so that
        // handleResult is always initialised.
        handleResult = arguments?.let { BundleCompat.getParcelable(it, EXTRA_HANDLE_RESULT, HandleResult.DialogError::class.java) }
            ?: HandleResult.DialogError(null, "An error occurred", throwable = Throwable("No error was supplied"))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(handleResult.title?.getText(requireContext()) ?: requireContext().getText(R.string.eos_mob_core__error))
            .setMessage(handleResult.message.getText(requireContext()))
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
            .apply {
                if (handleResult.allowRetry) {
                    setNeutralButton(R.string.eos_mob_core__retry) { dialog, _ ->
                        dialog.dismiss()
                        returnResult(RecoverAction.RETRY)
                    }
                }
            }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // OK, back press and outside taps all cancel the dialog and reach this call.
        returnResult(RecoverAction.NONE)
    }

    private fun returnResult(recoverAction: RecoverAction) {
        // No result is sent unless the arguments carry a request key string.
        arguments?.getString("de.rendavia.mobility.core.ui.REQUEST_KEY")?.let { requestKey ->
            parentFragmentManager.setFragmentResult(
                requestKey,
                Bundle().apply { putSerializable("de.rendavia.mobility.core.ui.RECOVER_ACTION", recoverAction) },
            )
        }
    }

}
