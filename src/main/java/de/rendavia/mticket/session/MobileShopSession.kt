/*
 * Keeps the mobile shop login session in shared preferences: the active auth type (AUTHORIZATION,
 * TCONNECT, ANONYMOUS or NONE), the credentials for that type, the login timestamp, the purchase
 * confirmation and the dynamic-content flag. A login first writes these preferences through
 * innerLogin or setTConnectAccessToken and then logs in to XiXo; if XiXo fails,
 * executeLogoutRequest rolls the whole login back. A logout first waits for
 * XiXoAccessor.prepareLogout, then calls the server on the injected scope, wipes the credentials,
 * and finally notifies the callback and the session listener on the main dispatcher. The public
 * auth-type reads and both flows go through getEffectiveAuthType, which reports NONE when the
 * active backend lacks the feature for the stored type.
 */
package de.rendavia.mticket.session

import android.content.Context

import com.google.gson.reflect.TypeToken

import dagger.Lazy

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.login.LoginRequestHandler
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mobileservice.login.dto.LoginResponseDto
import de.rendavia.mobileservice.tconnect.dto.TConnectAuthorizeResponseDto
import de.rendavia.mticket.LogoutCallback
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.model.login.Authorization
import de.rendavia.mticket.sharedprefs.DynamicContentRequiredListener
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler
import de.rendavia.mticket.tracking.Tracking
import de.rendavia.mticket.utils.CoDispatchers
import de.rendavia.mticket.xixo.XiXoAccessor
import de.rendavia.mticket.xixo.XiXoCallback
import de.rendavia.networktime.TimeProvider
import de.rentero.mobile.android.R

import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArraySet

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance is shared app-wide, so the in-memory purchase cache and the listeners below are
 * shared by every caller.
 */
@Singleton
public class MobileShopSession @Inject constructor(
    private val context: Context,
    private val sharedPreferences: SharedPrefsWrapper,
    private val loginHandler: Lazy<LoginRequestHandler>,
    private val logoutHelper: Lazy<LogoutHelper>,
    private val loginHelper: Lazy<LoginHelper>,
    private val timeProvider: TimeProvider,
    private val coDispatchers: CoDispatchers,
    private val scope: CoroutineScope,
    private val quickCheckoutPaymentRepository: QuickCheckoutPaymentRepository,
) {

    /**
     * A missing or unrecognised stored name maps to NONE before the backend check. The active
     * backend is read only when a stored value is mapped.
     */
    public val authTypeAsFlow: Flow<MobileShopAuthType> = sharedPreferences
        .stringPreferenceAsFlow(MobileShopPrefKey.AUTH_TYPE, null)
        .map { authTypeName ->
            val authType = authTypeName?.let { MobileShopAuthType.fromName(it) }
                ?: MobileShopAuthType.NONE
            getEffectiveAuthType(authType)
        }

    /**
     * transformLatest cancels the inner collection when the auth type changes. For example, going
     * from TCONNECT to NONE stops observing the token and emits false.
     */
    public val isAuthenticatedAsFlow: Flow<Boolean> = authTypeAsFlow.transformLatest { authType ->
        when (authType) {
            MobileShopAuthType.TCONNECT -> emitAll(tConnectAccessTokenFlow
                .map { it != null })

            MobileShopAuthType.AUTHORIZATION -> emitAll(authorizationsFlow.map { it.isNotEmpty() })

            MobileShopAuthType.ANONYMOUS -> emit(true)

            MobileShopAuthType.NONE -> emit(false)
        }
    }

    /**
     * A copy-on-write set lets setIsDynamicContentRequired iterate while listeners are added
     * concurrently. Adding a duplicate is ignored.
     */
    private val sDynamicContentRequiredListener: MutableSet<DynamicContentRequiredListener> = CopyOnWriteArraySet()
    /**
     * Only one session listener is held; setting a new one replaces the old one.
     */
    private var sOnSessionChangedListener: OnSessionChangedListener? = null
    /**
     * Null means not yet loaded from preferences. hasUserConfirmedPurchase fills it on first read,
     * and revokePurchaseConfirmation resets it to null.
     */
    private var sConfirmedPurchase: Boolean? = null

    /**
     * The default "[]" makes a missing preference parse to an empty list. Malformed JSON also
     * yields an empty list instead of failing the flow.
     */
    internal val authorizationsFlow: Flow<List<Authorization>> = sharedPreferences
        .stringPreferenceAsFlow(MobileShopPrefKey.AUTHORIZATION, "[]")
        .map { authorizationString ->
            try {
                // The TypeToken subclass keeps the generic element type, so Gson builds
                // Authorization objects rather than untyped maps.
                val type: Type = object : TypeToken<List<Authorization>>() {}.type
                GsonUtils.getGson().fromJson<List<Authorization>>(authorizationString, type)
            } catch (throwable: Throwable) {
                emptyList()
            }
        }

    /**
     * Null while no token is stored; isAuthenticatedAsFlow treats any non-null value as logged in.
     */
    internal val tConnectAccessTokenFlow: Flow<String?> = sharedPreferences
        .stringPreferenceAsFlow(MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, null)

    /**
     * Result of the login paths. XiXoLoginFailed carries the XiXo error after the login has been
     * rolled back.
     */
    public sealed class LoginStatus {
        public data object Success : LoginStatus()

        public data class XiXoLoginFailed(val throwable: Throwable) : LoginStatus()
    }

    /**
     * Returns currently selected authentication type. If the active backend
     * does not support the stored login type, MobileShopAuthType.NONE is returned.
     * So - if MobileShopAuthType.NONE is returned, it could mean that user hasn't logged in before.
     */
    public fun getAuthType(): MobileShopAuthType {
        val authType = readAuthType()
        return getEffectiveAuthType(authType)
    }

    /**
     * If the active backend does not support the given login type, NONE is returned
     */
    private fun getEffectiveAuthType(authType: MobileShopAuthType): MobileShopAuthType {
        // The backend is looked up on every call, so the same stored type can be effective on one
        // backend and NONE on another.
        val activeBackend = BackendManager.getActiveBackend()
        return if (hasLoginTypeChanged(authType, activeBackend)) {
            MobileShopAuthType.NONE
        } else {
            authType
        }
    }

    /**
     * && binds tighter than ||, so this is three pairs of stored type and missing backend feature.
     * NONE never counts as changed. Example: stored TCONNECT on a backend without RenteroConnect
     * gives true.
     */
    private fun hasLoginTypeChanged(authType: MobileShopAuthType, activeBackend: Backend) = authType == MobileShopAuthType.AUTHORIZATION &&
            !activeBackend.hasFeatureNativeLogin() || authType == MobileShopAuthType.TCONNECT &&
            !activeBackend.hasFeatureRenteroConnect() || authType == MobileShopAuthType.ANONYMOUS &&
            !activeBackend.hasFeatureAnonymousPurchase()

    /**
     * check if supported authtype of the backend is the same as that of the previous authtype
     * if not deleted related tokens regarding to previous authtype.
     */
    public fun checkLoginTypeChanged() {
        // Uses the raw stored type rather than getAuthType, because the effective type would
        // already be NONE and would hide the mismatch.
        val authType = readAuthType()
        val activeBackend = BackendManager.getActiveBackend()

        if (hasLoginTypeChanged(authType, activeBackend)) {
            // An anonymous session is only wiped locally. Registered types go through a full
            // logout so that the server and XiXo are involved too.
            if (authType == MobileShopAuthType.ANONYMOUS) {
                deleteCredentials()
            } else {
                // forced = true, so the logout proceeds even if XiXo's prepareLogout reports an
                // error.
                logout(true, LoggingLogoutCallback())
            }
        }
    }

    /**
     * Reads the stored authentication type, NONE if none or an unknown one is stored
     */
    private fun readAuthType(): MobileShopAuthType {
        val authTypeString = sharedPreferences.getStringPreference(MobileShopPrefKey.AUTH_TYPE, null)
        return if (authTypeString != null) {
            val authType = MobileShopAuthType.fromName(authTypeString)
            if (authType != null) authType else MobileShopAuthType.NONE
        } else {
            MobileShopAuthType.NONE
        }
    }

    /**
     * Returns if currently selected authentication type was used for login,
     * i.e. auth type set to AUTHORIZATION or TCONNECT and login token is available,
     * or auth type set to ANONYMOUS.
     */
    public val isAuthenticated: Boolean
        get() = when (getAuthType()) {
            MobileShopAuthType.TCONNECT -> getTConnectAccessToken() != null

            // authorization parses the stored JSON again on each access; an empty list counts as
            // not logged in.
            MobileShopAuthType.AUTHORIZATION -> authorization.isNotEmpty()

            MobileShopAuthType.ANONYMOUS -> true

            MobileShopAuthType.NONE -> false
        }

    /**
     * Returns if currently selected authentication type is registered,
     * even if this account wasn't used for login yet.
     * i.e. auth type AUTHORIZATION or TCONNECT
     */
    public val isCurrentAuthTypeRegistered: Boolean
        get() {
            val authType = getAuthType()
            return authType == MobileShopAuthType.AUTHORIZATION ||
                    authType == MobileShopAuthType.TCONNECT
        }

    /**
     * Example: AUTHORIZATION with an empty stored authorization list is registered but not
     * authenticated, so this is false.
     */
    public val isRegisteredAndAuthenticated: Boolean
        get() = isCurrentAuthTypeRegistered && isAuthenticated

    public val isAnonymous: Boolean
        get() = getAuthType() == MobileShopAuthType.ANONYMOUS

    /**
     * readAuthType parses this text with MobileShopAuthType.fromName; a name it does not recognise
     * reads back as NONE.
     */
    private fun saveAuthType(authType: MobileShopAuthType) {
        sharedPreferences.putStringPreference(MobileShopPrefKey.AUTH_TYPE, authType.toString())
    }

    /**
     * Stores an already obtained login without calling the login handler or the XiXo login. It
     * only tells XiXo that authentication changed and tracks the success.
     */
    public fun setLoggedIn(username: String, authorization: List<Authorization>, savePermanent: Boolean) {
        innerLogin(username, authorization, savePermanent)
        XiXoAccessor.notifyAuthenticationChanged()
        Tracking.getTracker().trackButtonEvent(
            context.getString(
                R.string.eos_ms_rentero_tracking_login_button_successful,
            ),
        )
    }

    /**
     * The handler's exceptions are not caught here, so a failed request propagates before anything
     * is stored. The dynamic-content flag is updated before the credentials are saved.
     */
    public suspend fun login(loginRequest: LoginRequestDto, savePermanent: Boolean): LoginStatus {
        val loginResult = loginHandler.get().login(loginRequest)
        setIsDynamicContentRequired(loginResult.isDynamicContentRequired)

        val responseDto: LoginResponseDto = loginResult.result
        val username: String = loginRequest.credentials.username
        val authorization: List<Authorization> = responseDto.authorizationTypes.map(Authorization::fromDto)

        // Credentials are written synchronously, but innerLogin does not wait for its launched
        // helper work before the XiXo login starts.
        innerLogin(username, authorization, savePermanent)

        val xixoLoginStatus = xixoLogin()

        // Purchase confirmation is persisted only after a successful XiXo login and only on
        // backends with the skip-purchase-confirmation feature.
        if (xixoLoginStatus is LoginStatus.Success && BackendManager.getActiveBackend().hasFeatureSkipPurchaseConfirmation()) {
            setPurchaseConfirmation(true)
        }

        return xixoLoginStatus
    }

    private fun innerLogin(username: String, authorization: List<Authorization>, savePermanent: Boolean) {
        saveAuthType(MobileShopAuthType.AUTHORIZATION)
        saveUsername(username)
        saveAuthorization(authorization)
        saveLoginTimestamp()

        // The logged-in listener runs on main only after executeLogin returns. If executeLogin
        // throws, the listener is not called.
        scope.launch {
            loginHelper.get().executeLogin()
            withContext(coDispatchers.main) {
                callOnSessionChangedListenersOnUserLoggedIn()
            }
        }
    }

    private suspend fun xixoLogin(): LoginStatus {
        return try {
            XiXoAccessor.login()
            Tracking.getTracker().trackButtonEvent(
                context.getString(
                    R.string.eos_ms_rentero_tracking_login_button_successful,
                ),
            )
            LoginStatus.Success
        } catch (e: Throwable) {
            // Any failure of XiXoAccessor.login lands here after being tracked; the success
            // tracking above runs only when login returns normally.
            Tracking.getTracker().trackErrorEvent(
                "global",
                "Login failed due to xixo error: $e",
            )
            // roll back the login and report the xixo failure
            suspendCoroutine { continuation ->
                executeLogoutRequest(object : LogoutCallback {
                    override fun onLogoutComplete() = continuation.resume(LoginStatus.XiXoLoginFailed(e))
                    override fun onLogoutError(logoutThrowable: Throwable) {
                        // The logout error is attached as suppressed, so the returned failure
                        // carries both errors.
                        e.addSuppressed(logoutThrowable)
                        continuation.resume(LoginStatus.XiXoLoginFailed(e))
                    }
                })
            }
        }
    }

    /**
     * If forced is true, the logout is executed even if preparing the XiXo logout fails.
     *
     * @param forced   - If true, the logout is executed even when preparing the XiXo logout fails.
     * @param callback - Call back listener that is called after logout is completed.
     */
    public fun logout(forced: Boolean, callback: LogoutCallback) {
        // XiXo must finish preparing before the server logout. On error, a non-forced logout
        // leaves the session untouched and only reports the error.
        XiXoAccessor.prepareLogout(object : XiXoCallback {
            override fun onComplete() {
                executeLogoutRequest(callback)
            }

            override fun onError(throwable: Throwable) {
                if (forced) {
                    executeLogoutRequest(callback)
                } else {
                    callback.onLogoutError(throwable)
                }
            }
        })
    }

    /**
     * executeLogout runs only on status 200 or when the request throws. Any other status skips it,
     * yet the credentials are still deleted; for example, a 500 response gives no executeLogout
     * but runs deleteCredentials.
     */
    private fun executeLogoutRequest(callback: LogoutCallback) {
        scope.launch {
            try {
                val logoutResponseDto = loginHandler.get().logout()
                if (logoutResponseDto.statusCode == 200) {
                    logoutHelper.get().executeLogout()
                }
            } catch (throwable: Throwable) {
                LogCat.stackTrace(TAG, throwable)
                logoutHelper.get().executeLogout()
            }

            // Runs whatever the server outcome was, so the local session always ends once this
            // coroutine gets here.
            deleteCredentials()

            XiXoAccessor.notifyAuthenticationChanged()

            // The callback runs before the session listener, and both run on the main dispatcher.
            withContext(coDispatchers.main) {
                callback.onLogoutComplete()
                callOnSessionChangedListenersOnUserLoggedOut()
            }
        }
    }

    /**
     * AUTH_TYPE is written as NONE, so the auth-type flow and getAuthType report NONE. Purchase
     * confirmation, the ticket shortcut, the default payment id and the dynamic-content flag are
     * reset too.
     */
    private fun deleteCredentials() {
        saveAuthType(MobileShopAuthType.NONE)

        sharedPreferences.removePreference(MobileShopPrefKey.TCONNECT_ACCESS_TOKEN)
        sharedPreferences.removePreference(MobileShopPrefKey.TCONNECT_USERNAME)
        sharedPreferences.removePreference(MobileShopPrefKey.TCONNECT_FIRST_NAME)
        sharedPreferences.removePreference(MobileShopPrefKey.TCONNECT_LAST_NAME)

        sharedPreferences.removePreference(MobileShopPrefKey.CUSTOMER_PASSWORD)
        sharedPreferences.removePreference(MobileShopPrefKey.AUTHORIZATION)

        sharedPreferences.removePreference(MobileShopPrefKey.LAST_TICKET_SYNC)
        sharedPreferences.removePreference(MobileShopPrefKey.LAST_CUSTOMER_STORAGE_SYNC)

        sharedPreferences.removePreference(MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP)

        sharedPreferences.removePreference(MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA)
        sharedPreferences.removePreference(MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL)

        sharedPreferences.removePreference(MobileShopPrefKey.SHOW_VALIDITY_HINT)

        sharedPreferences.removePreference(MobileShopPrefKey.CUSTOMER_USERNAME)

        // Clears both the cache and the stored value, so the next hasUserConfirmedPurchase call
        // returns false.
        revokePurchaseConfirmation(true)

        ApplicationShortcutHandler.removeTicketShortcut(context)

        quickCheckoutPaymentRepository.deleteLocalDefaultPaymentId()

        // Listeners are notified only if the flag was true before.
        setIsDynamicContentRequired(false)
    }

    private fun callOnSessionChangedListenersOnUserLoggedOut() {
        sOnSessionChangedListener?.onUserLoggedOut()
    }

    private fun callOnSessionChangedListenersOnUserLoggedIn() {
        sOnSessionChangedListener?.onUserLoggedIn()
    }

    private fun saveLoginTimestamp() {
        // Stored in epoch milliseconds taken from the injected TimeProvider.
        val currentTimestamp = timeProvider.instant.toEpochMilli()
        sharedPreferences.putLongPreference(MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, currentTimestamp)
    }

    /**
     * Returns -1 when no login time is stored, for example after deleteCredentials.
     */
    public fun getLoginTimestamp(): Long = sharedPreferences.getLongPreference(MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, -1)

    /**
     * Writes only the username; the auth type and the other credentials are left unchanged.
     */
    public fun saveUsername(username: String) {
        sharedPreferences.putStringPreference(MobileShopPrefKey.CUSTOMER_USERNAME, username)
    }

    private fun saveAuthorization(authTypes: List<Authorization>) {
        val jsonAuthTypes = GsonUtils.getGson().toJson(authTypes)
        sharedPreferences.putStringPreference(MobileShopPrefKey.AUTHORIZATION, jsonAuthTypes)
    }

    /**
     * Picks the key from the effective auth type. For TCONNECT it is the e-mail saved by
     * updateTConnectData.
     */
    public fun getUsername(): String? = when (getAuthType()) {
        MobileShopAuthType.TCONNECT ->
            sharedPreferences.getStringPreference(MobileShopPrefKey.TCONNECT_USERNAME, null)

        MobileShopAuthType.AUTHORIZATION ->
            sharedPreferences.getStringPreference(MobileShopPrefKey.CUSTOMER_USERNAME, null)

        MobileShopAuthType.ANONYMOUS -> null
        MobileShopAuthType.NONE -> null
    }

    public val authorization: List<Authorization>
        get() = loadAuthorization()

    /**
     * Same parsing as authorizationsFlow: a missing preference gives "[]", which parses to an
     * empty list, and a parse failure also gives an empty list.
     */
    private fun loadAuthorization(): List<Authorization> {
        return try {
            val jsonAuthTypes = sharedPreferences.getStringPreference(MobileShopPrefKey.AUTHORIZATION, "[]")
            val type: Type = object : TypeToken<List<Authorization>>() {}.type
            GsonUtils.getGson().fromJson<List<Authorization>>(jsonAuthTypes, type)
        } catch (throwable: Throwable) {
            emptyList()
        }
    }

    /**
     * Preferences are read once, then answered from the cache until revokePurchaseConfirmation
     * sets it back to null.
     */
    public fun hasUserConfirmedPurchase(): Boolean {
        if (sConfirmedPurchase == null) {
            sConfirmedPurchase = if (sharedPreferences.containsPreference(MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE)) {
                sharedPreferences.getBooleanPreference(MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, false)
            } else {
                false
            }
        }
        return sConfirmedPurchase!!
    }

    /**
     * With setPermanent false, the confirmation lives only in this instance's memory.
     */
    public fun setPurchaseConfirmation(setPermanent: Boolean) {
        sConfirmedPurchase = true
        if (setPermanent) {
            sharedPreferences.putBooleanPreference(MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, true)
        }
    }

    /**
     * With revokePermanent false, only the cache is cleared, so the next read reloads the stored
     * value and a permanent confirmation reappears.
     */
    public fun revokePurchaseConfirmation(revokePermanent: Boolean) {
        sConfirmedPurchase = null
        if (revokePermanent) {
            sharedPreferences.removePreference(MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE)
        }
    }

    /**
     * Unlike login, this path does not set purchase confirmation. A XiXo failure rolls back the
     * TConnect credentials through the same logout.
     */
    public suspend fun onPostTConnectLogin(result: MobileServiceResponse.AuthorizationEndpointResult<TConnectAuthorizeResponseDto>): LoginStatus {
        updateTConnectData(result)
        return xixoLogin()
    }

    public fun updateTConnectData(result: MobileServiceResponse.AuthorizationEndpointResult<TConnectAuthorizeResponseDto>) {
        // The dynamic-content flag is updated before the token is stored, so its listeners fire
        // first.
        setIsDynamicContentRequired(result.isDynamicContentRequired)

        val responseDto: TConnectAuthorizeResponseDto = result.result
        setTConnectAccessToken(
            responseDto.accessToken,
            responseDto.email,
            responseDto.firstName,
            responseDto.lastName,
        )
    }

    private fun setTConnectAccessToken(
        accessToken: String?,
        username: String?,
        firstname: String?,
        lastname: String?,
    ) {
        // A null token is treated as a failed login, and a forced logout clears any earlier
        // session.
        if (accessToken == null) {
            logout(true, LoggingLogoutCallback())
        } else {
            // The auth type is written before the token, so observers may see TCONNECT a moment
            // before the token exists.
            saveAuthType(MobileShopAuthType.TCONNECT)
            saveLoginTimestamp()

            sharedPreferences.putStringPreference(
                MobileShopPrefKey.TCONNECT_ACCESS_TOKEN,
                accessToken,
            )
            sharedPreferences.putStringPreference(
                MobileShopPrefKey.TCONNECT_USERNAME,
                username,
            )
            sharedPreferences.putStringPreference(
                MobileShopPrefKey.TCONNECT_FIRST_NAME,
                firstname,
            )
            sharedPreferences.putStringPreference(
                MobileShopPrefKey.TCONNECT_LAST_NAME,
                lastname,
            )

            // Notifies the session listener on main without awaiting it; unlike innerLogin, no
            // login helper runs here.
            scope.launch(coDispatchers.main) { callOnSessionChangedListenersOnUserLoggedIn() }

            Tracking.getTracker().trackButtonEvent(
                context.getString(
                    R.string.eos_ms_rentero_tracking_login_button_successful,
                ),
            )
        }
    }

    /**
     * Null when the key is absent, as after deleteCredentials. The "" default applies only when
     * the key is present but no value is returned.
     */
    public fun getTConnectAccessToken(): String? {
        return if (sharedPreferences.containsPreference(MobileShopPrefKey.TCONNECT_ACCESS_TOKEN)) {
            sharedPreferences.getStringPreference(MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, "")
        } else null
    }

    public fun getTconnectFirstname(): String? {
        return if (sharedPreferences.containsPreference(MobileShopPrefKey.TCONNECT_FIRST_NAME)) {
            sharedPreferences.getStringPreference(MobileShopPrefKey.TCONNECT_FIRST_NAME, "")
        } else null
    }

    public fun getTconnectLastname(): String? {
        return if (sharedPreferences.containsPreference(MobileShopPrefKey.TCONNECT_LAST_NAME)) {
            sharedPreferences.getStringPreference(MobileShopPrefKey.TCONNECT_LAST_NAME, "")
        } else null
    }

    /**
     * Passing null unregisters the current listener.
     */
    public fun setOnSessionChangedListener(listener: OnSessionChangedListener?) {
        sOnSessionChangedListener = listener
    }

    /**
     * Returns false when the listener is already in the set.
     */
    public fun addDynamicContentRequiredListener(listener: DynamicContentRequiredListener): Boolean = sDynamicContentRequiredListener.add(listener)

    public fun isDynamicContentRequired(): Boolean = sharedPreferences.getBooleanPreference(MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED, false)

    /**
     * Writes and notifies only on a real change. For example, stored false and a new true writes
     * true and calls each listener with true; true again does nothing.
     */
    private fun setIsDynamicContentRequired(isDynamicContentRequired: Boolean) {
        if (isDynamicContentRequired != isDynamicContentRequired()) {
            sharedPreferences.putBooleanPreference(MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED, isDynamicContentRequired)
            for (listener in sDynamicContentRequiredListener) listener.onDynamicContentRequiredChanged(isDynamicContentRequired)
        }
    }

    /**
     * Neither branch touches the stored credentials. ANONYMOUS is stored whatever the backend, but
     * getAuthType reports NONE if the backend lacks anonymous purchase.
     */
    public fun setAnonymous(anonymous: Boolean) {
        if (anonymous) {
            saveAuthType(MobileShopAuthType.ANONYMOUS)
        } else {
            saveAuthType(MobileShopAuthType.NONE)
        }
    }

    public companion object {
        /**
         * Log tag passed to LogCat when the logout request throws.
         */
        private const val TAG: String = "MobileShopSession"
    }
}
