@file:JvmName("ErrorFlowCollectorKt")

package de.rendavia.mobility.core.ui

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import de.rendavia.mobility.core.componentGetter
import de.rendavia.mobility.core.utils.Event
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext

/**
 * Used only by the Fragment overloads. The activity overloads require an explicit key.
 */
private const val DEFAULT_REQUEST_KEY = "de.rendavia.mobility.core.ui.ERROR_HANDLING"

/**
 * The result bundle stores the RecoverAction under this key when the dialog was closed to trigger
 * recovery.
 */
public const val KEY_RECOVER_ACTION: String = "de.rendavia.mobility.core.ui.RECOVER_ACTION"

/**
 * Reads the [RecoverAction] stored under [KEY_RECOVER_ACTION] from an error handling result bundle.
 */
fun Bundle.getErrorRecoverAction(): RecoverAction? =
    BundleCompat.getSerializable(this, KEY_RECOVER_ACTION, RecoverAction::class.java)

/**
 * Extension method on fragment to collect exception events from a [Flow] of [Event].
 * The method is lifecycle aware and only resumes collecting when the hosting fragment is resumed and stops collecting
 * when it goes into background.
 *
 * For each exception, the registered [ExceptionUiHandler] handlers are called. If no handler exists or the handler returns null
 * [ErrorDialogFragment] is used to display the throwable error message in a dialog. If a handler does return a result,
 * this result is used.
 *
 * The [ErrorFlowCollector] starts own request listeners. Since a fragment or an activity that host a [Fragment] inherit
 * the error handling by default from their parents, not only local fragment error handling is done. If a local fragment
 * or activity provides their own fragment result listeners with the same request key, this local handling overwrites
 * the common error handling defined by the collector.
 *
 * Error recovery actions:
 * - the exception handlers may provide a [RecoverAction] object with other information required to continue.
 * - If the _result_ contains a [BundleKey] with [RecoverAction], this indicates, that the error dialog is closed because
 * a recover action is triggered.
 * - a callback can then determine the action by use of the [getErrorRecoverAction]
 *
 */
fun Fragment.errorFlowCollector(
    flow: Flow<Event<Throwable>>,
    requestKey: String = DEFAULT_REQUEST_KEY,
    onErrorHandled: (result: Bundle) -> Unit = {},
) = errorFlowCollector({ flow }, requestKey, onErrorHandled)

/**
 * See [de.rendavia.mobility.core.ui.errorFlowCollector]
 */
fun Fragment.errorFlowCollector(
    flow: () -> Flow<Event<Throwable>>,
    requestKey: String = DEFAULT_REQUEST_KEY,
    onErrorHandled: (result: Bundle) -> Unit = {},
) {
    // The error dialog is hosted in this fragment's childFragmentManager. findNavController() is
    // only resolved when a Navigation result is handled. requireContext() throws if the fragment
    // is not attached, so call this only while attached. Each call adds another collector and
    // another set of observers.
    ErrorFlowCollector(
        flow,
        childFragmentManager,
        { findNavController() },
        requestKey,
        onErrorHandled,
        componentGetter.getComponent(requireContext(), ExceptionHandlingUiComponent::class.java),
    ).start(this)
}

/**
 * Extension method on FragmentActivity to collect exception events emitted on a [Flow] of [Event].
 * The method is lifecycle aware and only resumes collecting when the hosting fragment is resumed and stops collecting
 * when it goes into background.
 *
 * For each exception, the registered [ExceptionUiHandler] handlers are called. If no handler exists or the handler returns null
 * [ErrorDialogFragment] is used to display the throwable error message in a dialog. If a handler does return a result,
 * this result is used.
 *
 * Since a fragment or an activity that host a [Fragment] inherit the error handling by default from their parents, not
 * only local fragment error handling is done. If a local fragment or activity provides their own fragment result listeners with the same
 * request key, this local handling overwrites the common error handling defined by the collector.
 *
 * Error recovery actions:
 * - the exception handlers may provide a [RecoverAction] object with other information required to continue.
 * - If the _result_ contains a [BundleKey] with [RecoverAction], this indicates, that the error dialog is closed because
 * a recover action is triggered.
 * - a callback can then determine the action by use of the [getErrorRecoverAction]
 *
 */
fun FragmentActivity.errorFlowCollector(
    flow: Flow<Event<Throwable>>,
    navController: () -> NavController,
    requestKey: String,
    onErrorHandled: (result: Bundle) -> Unit = {},
) = errorFlowCollector({ flow }, navController, requestKey, onErrorHandled)

/**
 * See [de.rendavia.mobility.core.ui.errorFlowCollector]
 */
fun FragmentActivity.errorFlowCollector(
    flow: () -> Flow<Event<Throwable>>,
    navController: () -> NavController,
    requestKey: String,
    onErrorHandled: (result: Bundle) -> Unit = {},
) {
    // The error dialog is hosted in supportFragmentManager. The NavController is taken from the
    // caller's provider each time a navigation is handled.
    ErrorFlowCollector(
        flow,
        supportFragmentManager,
        navController,
        requestKey,
        onErrorHandled,
        componentGetter.getComponent(this, ExceptionHandlingUiComponent::class.java),
    ).start(this)
}

/**
 * A null bundle gives a new empty one. Otherwise the bundle is copied, so keys added to the result
 * never reach the source bundle.
 */
internal fun Bundle?.safeCopy(): Bundle = this?.let { Bundle(it) } ?: Bundle()

/**
 * Extension method on MutableStateFlow to create a [CoroutineExceptionHandler].
 * The handler will handle exceptions thrown by coroutines' job and emit them on the flow
 * to be collected by [ErrorFlowCollector] (see [errorFlowCollector]).
 *
 */
fun MutableStateFlow<Event<Throwable>>.asExceptionHandler(): CoroutineContext =
    CoroutineExceptionHandler { _, throwable -> value = Event(throwable) }
