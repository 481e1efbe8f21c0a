/*
 * Backs the login screen by holding the chosen login type, running login and forgot-password
 * requests on the IO dispatcher and publishing their outcomes. The login type set by setLoginType
 * feeds tConnectEnabled, which combines with the repository's server flow to build the TConnect
 * server list. A login status goes out as a one-shot event on a shared flow, while failures land
 * in the error state flow. Forgot-password responses are handed to the caller's callback on the
 * main dispatcher.
 */
package de.rendavia.mticket.buyticket.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.rendavia.mobileservice.customer.passwordreset.ForgotPasswordRequestHandler
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordRequestDto
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordResponseDto
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.fragment.login.LoginType
import de.rendavia.mticket.fragment.login.TConnectDisplayItem
import de.rendavia.mticket.fragment.login.connect.TConnectRepository
import de.rendavia.mticket.request.password.ForgotPasswordResponseCallback
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.session.MobileShopSession.LoginStatus
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel @Inject constructor(
    tConnectRepository: TConnectRepository,
    private val resourceRepository: ResourceRepositoryWrapper,
    private val customerHandler: ForgotPasswordRequestHandler,
    private val sharedPrefs: SharedPrefsWrapper,
    private val coDispatchers: CoDispatchers,
    private val mobileShopSession: MobileShopSession,
) : ViewModel() {

    /**
     * Stays null until setLoginType runs; isTConnectEnabled returns false for null, so the server
     * list stays empty until then.
     */
    private val _loginType: MutableStateFlow<LoginType?> = MutableStateFlow(null)
    val loginType: StateFlow<LoginType?> = _loginType

    /**
     * Starts with an already-handled event, so a collector subscribing before any failure has
     * nothing to show; only the latest error is kept.
     */
    private val _error: MutableStateFlow<Event<Throwable>> = MutableStateFlow(Event.handled())
    val error: Flow<Event<Throwable>> = _error

    /**
     * Created with no replay and no buffer, so a status emitted while nothing collects is lost,
     * and emit suspends until current collectors take it.
     */
    private val _loginStatus: MutableSharedFlow<Event<LoginStatus>> = MutableSharedFlow()
    val loginStatus: Flow<Event<LoginStatus>> = _loginStatus

    /**
     * The active backend is read again on each login type change, not once at construction.
     */
    private val tConnectEnabled: Flow<Boolean> = _loginType.mapLatest { isTConnectEnabled(it) }

    // Server list is empty unless TConnect is enabled; logos are resolved one after another
    val tConnectServerList: Flow<List<TConnectDisplayItem>> = tConnectEnabled
        .combine(tConnectRepository.getAllAsFlow()) { isEnabled, serverList ->
            if (!isEnabled) {
                emptyList()
            } else {
                serverList.map { server ->
                    TConnectDisplayItem(
                        server,
                        server.logoResourceIdentifier?.let { logoResourceIdentifier ->
                            resourceRepository.getDrawableByIdentifier(logoResourceIdentifier)
                        },
                    )
                }
            }
        }

    fun setLoginType(loginType: LoginType) {
        _loginType.value = loginType
    }

    /**
     * failSilent only hides failures from error; a successful status is still emitted.
     */
    fun executeLoginRequest(dto: LoginRequestDto, rememberLogin: Boolean, failSilent: Boolean = false) {
        // The username is stored before the request starts, so it is kept even when the login
        // fails.
        sharedPrefs.putStringPreference(
            MobileShopPrefKey.LAST_LOGIN_ATTEMPT_USERNAME,
            dto.credentials.username,
        )
        viewModelScope.launch(coDispatchers.io) {
            runCatching {
                // Anything thrown by the session login or by emitting the status ends up in
                // onFailure.
                val status = mobileShopSession.login(dto, rememberLogin)
                _loginStatus.emit(Event(status))
            }.onFailure { throwable ->
                if (!failSilent) {
                    _error.value = Event(throwable)
                }
            }
        }
    }

    fun executeForgotPasswordRequest(
        dto: ForgotPasswordRequestDto,
        callback: ForgotPasswordResponseCallback,
    ) {
        // A failure from the handler or from the callback itself is reported through error; the
        // callback is not told about it.
        viewModelScope.launch(coDispatchers.io) {
            runCatching {
                val response = customerHandler.forgotPassword(dto)
                // The request runs on IO, but the callback is always invoked on the main
                // dispatcher.
                withContext(coDispatchers.main) {
                    forgotPasswordResponse(callback, response)
                }
            }.onFailure { throwable ->
                _error.value = Event(throwable)
            }
        }
    }

    private fun forgotPasswordResponse(
        callback: ForgotPasswordResponseCallback,
        response: MobileServiceResponse.ResponseResult<ForgotPasswordResponseDto?>,
    ) = callback.onForgotPasswordResponse(response)

    /**
     * TConnect login is offered for a login or a purchase login of a backend licensed for it, never
     * to confirm the password of the customer already logged in.
     */
    private fun isTConnectEnabled(loginType: LoginType?): Boolean =
        BackendManager.getActiveBackend().hasFeatureRenteroConnect() &&
            (loginType == LoginType.LOGIN || loginType == LoginType.PURCHASE || loginType == LoginType.PURCHASE_FORCE_REGISTERED)
}
