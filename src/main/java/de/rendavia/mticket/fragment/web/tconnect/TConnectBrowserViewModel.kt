/*
 * Drives the in-browser login against a tConnect server. It watches the stored server list, picks
 * one and, for PKCE servers, derives a code verifier and challenge. It then turns the redirect URI
 * that ends the browser step into an authorize request. Outcomes leave through Event-wrapped state
 * flows for success, missing personal data and errors, alongside a loading flag. Because authorize
 * reads the cached selection, something must be collecting it first. When personal data is
 * missing, the screen must call addingPersonalDataDone to finish the login.
 */
package de.rendavia.mticket.fragment.web.tconnect

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.Lazy
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler
import de.rendavia.mobileservice.tconnect.TConnectRequestHandler
import de.rendavia.mobileservice.tconnect.dto.TConnectAuthorizeRequestDto
import de.rendavia.mobileservice.tconnect.dto.TConnectAuthorizeResponseDto
import de.rendavia.mobility.core.ui.DisplayableText
import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.core.ui.ResourceText
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.fragment.login.connect.TConnectRepository
import de.rendavia.mticket.model.tconnect.TConnectServer
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.viewmodels.SavedStateViewModelFactory
import de.rentero.mobile.android.R
import java.net.URI
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Created through the assisted Factory so each screen supplies its own SavedStateHandle. The two
 * request handlers are Lazy and are only resolved when a request actually runs.
 */
class TConnectBrowserViewModel @AssistedInject constructor(
    tConnectRepository: TConnectRepository,
    private val session: MobileShopSession,
    private val tConnectHandler: Lazy<TConnectRequestHandler>,
    private val customerDataHandler: Lazy<CustomerDataRequestHandler>,
    @Assisted private val savedState: SavedStateHandle,
) : ViewModel() {

    /**
     * All event flows start from Event.handled(). Being StateFlows, they keep only the latest
     * value, so a collector that arrives late sees just the last event that was set.
     */
    private val _authorizeEvents: MutableStateFlow<Event<TConnectAuthorizeEvent>> =
        MutableStateFlow(Event.handled())
    private val _personalDataMissingEvents: MutableStateFlow<Event<PersonalDataMissingEvent>> =
        MutableStateFlow(Event.handled())
    /**
     * Internal so that ServerWithSecurityFlowCollector can emit into it; emit on a
     * MutableStateFlow never suspends.
     */
    internal val _error: MutableStateFlow<Event<TConnectAuthorizeError>> =
        MutableStateFlow(Event.handled())
    /**
     * Set to true for the duration of each network call and reset in finally blocks, so it also
     * clears after an error or early return.
     */
    private val _loading: MutableStateFlow<Boolean> = MutableStateFlow(false)

    val authorizeEvents: StateFlow<Event<TConnectAuthorizeEvent>> = _authorizeEvents
    val personalDataMissingEvents: StateFlow<Event<PersonalDataMissingEvent>> =
        _personalDataMissingEvents
    val error: StateFlow<Event<TConnectAuthorizeError>> = _error
    val loading: StateFlow<Boolean> = _loading

    /**
     * The server id requested for this screen; when it is absent or matches nothing, the first
     * server in the list is chosen.
     */
    internal val tConnectServerId: String? =
        savedState.get<String>(TConnectBrowserFragment.KEY_SERVER_ID)

    private val tConnectServers: Flow<List<TConnectServer>> = tConnectRepository.getAllAsFlow()

    /**
     * The upstream stays collected while there is a subscriber and for five seconds after the last
     * one leaves, so a short gap such as a configuration change does not restart the repository
     * query. The value is false until the first list arrives.
     */
    val exactlyOneTConnectServerAvailable: StateFlow<Boolean> = ExactlyOneServerFlow(tConnectServers)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            false
        )

    /**
     * Caches the selection together with its verifier, starting from an empty wrapper. Its value
     * only updates while something collects it, for example through currentServer, so authorize
     * called before the first list arrives reports that no login method is available.
     */
    private val tConnectServerData: StateFlow<TConnectServerWithSecurity> =
        ServerWithSecurityFlow(tConnectServers, this).stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            TConnectServerWithSecurity(null, null)
        )

    /**
     * Each collector subscribes to tConnectServerData, which keeps the shared upstream and its
     * selection active.
     */
    val currentServer: Flow<TConnectServer> = CurrentServerFlow(tConnectServerData)

    /**
     * Handles the redirect URI that finishes the browser step. It requires a selected server and
     * the request-code query parameter in the URI, and otherwise emits an error and returns. It
     * then packs the server id, the code and any error fields into an Intent and launches the
     * authorize request with the verifier read at the same moment as the server.
     */
    fun authorize(doneUri: URI) {
        val currentData = tConnectServerData.value
        val tConnectServer = currentData.tConnectServer
        if (tConnectServer == null) {
            _error.tryEmit(
                Event(
                    TConnectAuthorizeError.MessageEvent(
                        ResourceText(R.string.eos_ms_error_no_login_method_available)
                    )
                )
            )
            return
        }
        // Converted to android.net.Uri for its query parsing. For example, a query of code=abc
        // with requestCodeParameter code gives a requestCodeParam of abc.
        val uri = Uri.parse(doneUri.toString())
        val requestCodeParam = uri.getQueryParameter(tConnectServer.requestCodeParameter)
        if (requestCodeParam == null) {
            _error.tryEmit(
                Event(
                    TConnectAuthorizeError.MessageEvent(
                        LiteralText("requestCodeParam ${tConnectServer.requestCodeParameter} not found in doneUri= $doneUri")
                    )
                )
            )
            return
        }

        val intent = Intent().apply {
            putExtra(TConnectBrowserFragment.KEY_SERVER_ID, tConnectServer.id)
            putExtra(TConnectBrowserFragment.KEY_REQUEST_CODE, requestCodeParam)

            // Error extras are only added when the server names those parameters, and their values
            // are null when the URI does not carry them.
            tConnectServer.requestErrorParameter?.let {
                putExtra(TConnectBrowserFragment.KEY_ERROR, uri.getQueryParameter(it))
            }
            tConnectServer.requestErrorDescriptionParameter?.let {
                putExtra(
                    TConnectBrowserFragment.KEY_ERROR_MESSAGE,
                    uri.getQueryParameter(it)
                )
            }
        }
        // Runs in viewModelScope, so the request is cancelled when the view model is cleared.
        viewModelScope.launch {
            authorizeTConnect(
                dto = TConnectAuthorizeRequestDto(
                    tConnectServer.id,
                    requestCodeParam,
                    currentData.verifier
                ),
                server = tConnectServer,
                intent = intent
            )
        }
    }

    /**
     * Sends the authorize request and routes its outcome. Missing personal data produces a
     * PersonalDataMissingEvent and stops before the session login. Otherwise the session login
     * status becomes either a success event carrying the Intent or a ThrowableEvent.
     */
    private suspend fun authorizeTConnect(
        dto: TConnectAuthorizeRequestDto,
        server: TConnectServer,
        intent: Intent
    ) {
        try {
            _loading.value = true
            val authorizeResponse = tConnectHandler.get().authorize(dto)
            if (authorizeResponse.result.isPersonalDataMissing) {
                _personalDataMissingEvents.value =
                    Event(PersonalDataMissingEvent(server, authorizeResponse, intent))
                // The return still runs the finally block, so loading is reset here too.
                return
            }
            when (val status = session.onPostTConnectLogin(authorizeResponse)) {
                is MobileShopSession.LoginStatus.Success -> {
                    _authorizeEvents.value =
                        Event(TConnectAuthorizeEvent(intent))
                }
                is MobileShopSession.LoginStatus.XiXoLoginFailed -> {
                    _error.emit(Event(TConnectAuthorizeError.ThrowableEvent(status.throwable)))
                }
            }

        } catch (cause: Throwable) {
            // Rethrows when the coroutine was cancelled, so cancellation is never reported as an
            // error; only other failures become a ThrowableEvent.
            currentCoroutineContext().ensureActive()
            _error.value = Event(TConnectAuthorizeError.ThrowableEvent(cause))
        } finally {
            _loading.value = false
        }
    }

    /**
     * Builds the PKCE pair. Thirty-two random bytes become the verifier unless one is already
     * saved for this server, in which case the new bytes go unused. The verifier's ASCII bytes are
     * hashed with SHA-256, and the digest is base64url-encoded without padding to form the
     * challenge. Both strings end up 43 characters long, since 32 bytes encode to 43 characters
     * without padding.
     */
    internal fun addSecurityDetails(server: TConnectServer): TConnectServerWithSecurity {
        val secureRandom = SecureRandom()
        val verifiercode = ByteArray(32)
        secureRandom.nextBytes(verifiercode)
        val verifier =
            getOrCreateVerifier(
                serverId = server.id,
                code = verifiercode,
            )
        // The encoded verifier string, not the raw bytes, is hashed, because the S256 challenge is
        // defined over the verifier text.
        val verifierbytes = verifier.toByteArray(Charset.forName("US-ASCII"))
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(verifierbytes, 0, verifierbytes.size)
        val digest = messageDigest.digest()
        val challenge = Base64.encodeToString(
            digest,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )

        // Appended with &, so authUri has to carry a query already. The URL-safe, unpadded
        // challenge needs no further escaping.
        val tConnectAuthUrlWithChallenge =
            server.authUri + "&code_challenge=" + challenge + "&code_challenge_method=S256"
        // copy leaves the listed server as it is; only the emitted wrapper carries the extended
        // URI.
        val serverWithChallenge = server.copy(
            authUri = tConnectAuthUrlWithChallenge
        )

        return TConnectServerWithSecurity(
            tConnectServer = serverWithChallenge,
            verifier = verifier
        )
    }

    /**
     * Returns the verifier saved under a per-server key in saved state, so a recreated view model
     * sends the same verifier that matches the challenge already given to the browser. Only when
     * none is saved does it encode the given bytes, store them and return them.
     */
    private fun getOrCreateVerifier(serverId: String, code: ByteArray): String {
        val key = "tconnect_${serverId}_verfifier"
        return savedState.get<String>(key) ?: Base64.encodeToString(
            code,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        ).also {
            savedState[key] = it
        }
    }

    data class TConnectAuthorizeEvent(val intent: Intent)

    /**
     * Carries what addingPersonalDataDone needs to resume: the server, the raw authorize result
     * for the session update, and the Intent for the final success event.
     */
    data class PersonalDataMissingEvent(
        val tConnectServer: TConnectServer,
        val result: MobileServiceResponse.AuthorizationEndpointResult<TConnectAuthorizeResponseDto>,
        val intent: Intent,
    )

    /**
     * An error is either a displayable message or a caught Throwable.
     */
    sealed class TConnectAuthorizeError {
        data class MessageEvent(val message: DisplayableText) : TConnectAuthorizeError()

        data class ThrowableEvent(val throwable: Throwable) : TConnectAuthorizeError()
    }

    /**
     * The assisted factory through which the SavedStateHandle is supplied at creation time.
     */
    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<TConnectBrowserViewModel>

    /**
     * Both fields are null when no server is available, and verifier is also null for servers
     * without PKCE.
     */
    data class TConnectServerWithSecurity(
        val tConnectServer: TConnectServer?,
        val verifier: String?
    )

    /**
     * Resumes after the screen has gathered the missing personal data. The session update runs
     * synchronously, and only then is the sync launched in viewModelScope.
     */
    fun addingPersonalDataDone(dataMissingEvent: PersonalDataMissingEvent) {
        // we "recreate" the login data with the other pdata and continue login
        session.updateTConnectData(dataMissingEvent.result)
        viewModelScope.launch {
            callPersonalDataSync(dataMissingEvent)
        }
    }

    /**
     * On success it emits the Intent built in authorize as the authorize event. Failures other
     * than cancellation become an error event, and loading is cleared either way.
     */
    private suspend fun callPersonalDataSync(dataMissingEvent: PersonalDataMissingEvent) {
        try {
            _loading.value = true
            customerDataHandler.get().personalDataSync()

            _authorizeEvents.value =
                Event(TConnectAuthorizeEvent(dataMissingEvent.intent))
        } catch (cause: Throwable) {
            currentCoroutineContext().ensureActive()
            _error.value = Event(TConnectAuthorizeError.ThrowableEvent(cause))
        } finally {
            _loading.value = false
        }
    }
}
