/*
 * Deletes the account through the request handler, then waits for the session logout to finish
 * before it reports Success. Any failure in either step publishes a one-shot error event and
 * leaves the state unchanged. The loading counter is raised at the start of each request and
 * lowered when that request ends.
 */
package de.rendavia.mticket.fragment.deleteaccount

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.rendavia.mobileservice.customer.accountdeletion.AccountDeletionRequestHandler
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.LogoutCallback
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.session.MobileShopSession
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountDeletionViewModel @Inject constructor(private val mobileShopSession: MobileShopSession, private val requestHandler: AccountDeletionRequestHandler) : ViewModel() {
    /**
     * A counter rather than a flag, so overlapping requests don't clear each other: two taps give
     * 2, and when the first finishes it drops to 1.
     */
    private val _loading = MutableStateFlow(0)
    val loading: StateFlow<Int> = _loading
    private val _deletionState = MutableStateFlow<AccountDeletionState>(AccountDeletionState.Initial)
    val deletionState: StateFlow<AccountDeletionState> = _deletionState
    /**
     * Starts as an already handled event, so no error is reported before any request runs.
     */
    private val _error = MutableStateFlow<Event<Unit>>(Event.handled())
    val error: StateFlow<Event<Unit>> = _error
    fun requestAccountDeletion() {
        viewModelScope.launch {
            incrementLoading()
            try {
                requestHandler.deleteAccount()
                // Waits until the session logout has completed
                suspendCoroutine<Unit> { continuation ->
                    val callback = LogoutCallback { continuation.resume(Unit) }
                    mobileShopSession.logout(true, callback)
                }
                _deletionState.value = AccountDeletionState.Success
            } catch (e: Throwable) {
                // A new Event each time, so a repeated failure is reported again even though the
                // flow's type stays the same.
                _error.value = Event(Unit)
                LogCat.stackTrace(TAG, e)
            } finally {
                // Runs on success and failure alike, so every increment is matched by one
                // decrement.
                decrementLoading()
            }
        }
    }

    private fun incrementLoading() {
        _loading.update { i -> i + 1 }
    }

    private fun decrementLoading() {
        // Clamped so the counter never goes below zero.
        _loading.update { i -> (i - 1).coerceAtLeast(0) }
    }

    sealed class AccountDeletionState {
        object Initial : AccountDeletionState()
        object Success : AccountDeletionState()
    }

    companion object {
        const val TAG = "AccountDeletionViewModel"
    }
}
