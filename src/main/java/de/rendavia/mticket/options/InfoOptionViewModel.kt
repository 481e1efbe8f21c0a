/*
 * Exposes the session's auth type and runs a logout, turning the session's callback-based logout
 * into a coroutine. The outcome is published as an Event on a state flow. The flow starts with an
 * already-handled event, so it holds a value before any logout has run.
 */
package de.rendavia.mticket.options

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.LogoutCallback
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.session.MobileShopSession

import javax.inject.Inject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class InfoOptionViewModel @Inject constructor(
    private val mobileShopSession: MobileShopSession
) : ViewModel() {

    private val _logoutState = MutableStateFlow(Event.handled<LogoutState>())
    val logoutState: Flow<Event<LogoutState>> = _logoutState

    val authType: Flow<MobileShopAuthType> = mobileShopSession.authTypeAsFlow

    /**
     * suspendCoroutine suspends the launched coroutine until one of the two callbacks resumes it.
     * Only then is the wrapped result emitted. If neither callback runs, nothing is emitted until
     * viewModelScope is cancelled.
     */
    fun logout(forced: Boolean) {
        viewModelScope.launch {
            _logoutState.emit(suspendCoroutine { continuation ->
                mobileShopSession.logout(forced, object : LogoutCallback {
                    override fun onLogoutComplete() {
                        continuation.resume(Event(LogoutState.Success))
                    }

                    override fun onLogoutError(throwable: Throwable) {
                        continuation.resume(Event(LogoutState.Failure(throwable)))
                    }
                })
            })
        }
    }

    /**
     * The Failure case carries the session's throwable so the screen can react to why the logout
     * failed.
     */
    sealed class LogoutState {
        data object Success : LogoutState()

        data class Failure(val throwable: Throwable) : LogoutState()
    }
}
