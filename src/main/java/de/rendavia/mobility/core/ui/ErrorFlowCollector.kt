/*
 * Collects a flow of throwable events while its owner is resumed and runs each event through the
 * ordered exception handlers. It then either shows an error dialog or navigates, and both routes
 * pass on the request key. The start methods register fragment-result listeners for that key
 * before collection begins, so results reach onErrorHandled. For a fragment, collection starts
 * again with each new view lifecycle.
 */
package de.rendavia.mobility.core.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import de.rendavia.mobility.core.exceptionhandling.HandleResult
import de.rendavia.mobility.core.utils.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import timber.log.Timber

internal class ErrorFlowCollector(
    private val flow: () -> Flow<Event<Throwable>>,
    private val childFragmentManager: FragmentManager,
    private val navControllerProvider: () -> NavController,
    private val requestKey: String,
    private val onErrorHandled: (Bundle) -> Unit = {},
    private val handlingComponent: ExceptionHandlingUiComponent,
) {

    fun start(activity: FragmentActivity) {
        registerResultListener(activity, activity.supportFragmentManager, requestKey, onErrorHandled)
        startInLifecycleScope(activity)
    }

    fun start(fragment: Fragment) {
        registerResultListener(fragment, fragment.childFragmentManager, requestKey, onErrorHandled)

        // Make sure error events can be handled by an Activity level error handler
        fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // This re-registers on the parent manager at every start, with the fragment as
                // lifecycle owner, so the parent can deliver results for this key while the
                // fragment is attached.
                registerResultListener(fragment, fragment.parentFragmentManager, requestKey, onErrorHandled)
            }
        })

        // Start event observer when fragment view is created
        fragment.viewLifecycleOwnerLiveData.observe(fragment) { viewLifecycleOwner ->
            startInLifecycleScope(viewLifecycleOwner)
        }
    }

    private fun startInLifecycleScope(lifecycleOwner: LifecycleOwner) {
         lifecycleOwner.lifecycleScope.launch {
             // Collection is cancelled below RESUMED and relaunched on resume. Each relaunch calls
             // flow() again, so the provider may hand back a fresh flow.
             lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                 flow().eventCollector { throwable ->
                     handleThrowable(throwable)
                 }
             }
        }
    }

    private fun registerResultListener(
        lifecycleOwner: LifecycleOwner,
        fragmentManager: FragmentManager,
        requestKey: String,
        onErrorHandled: (Bundle) -> Unit,
    ) {
        fragmentManager.setFragmentResultListener(requestKey, lifecycleOwner) { _, bundle ->
            onErrorHandled(bundle)
        }
    }

    private suspend fun handleThrowable(throwable: Throwable) {
        Timber.tag(TAG).w(throwable)

        val handlers = handlingComponent.orderedExceptionHandlers

        // The first handler to return a non-null result wins, so order matters. For example, if
        // handler A returns null and handler B returns Navigation, the result is Navigation and
        // later handlers are not called.
        var result = handlers.firstNotNullOfOrNull { handler -> handler.handle(throwable) }
        // When no handler claims the throwable, the fallback is a dialog showing its toString().
        if (result == null) {
            result = HandleResult.DialogError(
                message = throwable.toString(),
                throwable = throwable,
            )
        }

        when (result) {
            is HandleResult.DialogError -> {
                val ft = childFragmentManager.beginTransaction()
                // Any dialog already shown under the same tag is removed in the same transaction
                // as the new show, so only one error dialog stays visible.
                childFragmentManager.findFragmentByTag(TAG_ERROR_DIALOG)
                    ?.let { ft.remove(it) }
                ErrorDialogFragment().apply {
                    arguments = Bundle().apply {
                        // The dialog receives the request key so it can publish its result to the
                        // listeners registered in start.
                        putString("de.rendavia.mobility.core.ui.REQUEST_KEY", requestKey)
                        putParcelable(ErrorDialogFragment.EXTRA_HANDLE_RESULT, result)
                    }
                }.show(ft, TAG_ERROR_DIALOG)
            }
            is HandleResult.Navigation -> {
                navControllerProvider().navigate(
                    result.navId,
                    result.args.safeCopy().apply {
                        putString("de.rendavia.mobility.core.ui.REQUEST_KEY", requestKey)
                    }
                )
            }
        }
    }

    companion object {
        private val TAG_ERROR_DIALOG = ErrorFlowCollector::class.java.name + ".ERROR_DIALOG"
        private const val TAG = "ErrorFlowCollector"
    }
}
