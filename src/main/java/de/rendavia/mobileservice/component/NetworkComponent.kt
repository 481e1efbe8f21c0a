/*
 * Builds one shared Ktor-based client and a static request helper from the injected providers,
 * then hands out request handlers that all wrap that same client. The Json instance configured
 * here goes to both the client and the static helper, so both encode and decode with the same
 * rules. Configuration changes go through recreate or updateConfiguration, and both pass the new
 * configuration to the shared client's recreate. Each handler getter builds a fresh instance on
 * every call. Only the message, product and manifest handlers also receive the static helper.
 */
package de.rendavia.mobileservice.component

import de.rendavia.mobileservice.buy.BuyRequestHandler
import de.rendavia.mobileservice.buy.BuyRequestHandlerImpl
import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler
import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandlerImpl
import de.rendavia.mobileservice.core.AuthProvider
import de.rendavia.mobileservice.core.MobileServiceKtorClient
import de.rendavia.mobileservice.core.staticrequest.StaticRequestHandler
import de.rendavia.mobileservice.customer.accountdeletion.AccountDeletionRequestHandler
import de.rendavia.mobileservice.customer.accountdeletion.AccountDeletionRequestHandlerImpl
import de.rendavia.mobileservice.customer.current.CustomerCurrentRequestHandler
import de.rendavia.mobileservice.customer.current.CustomerCurrentRequestHandlerImpl
import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler
import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandlerImpl
import de.rendavia.mobileservice.customer.email.EmailRequestHandler
import de.rendavia.mobileservice.customer.email.EmailRequestHandlerImpl
import de.rendavia.mobileservice.customer.login.CustomerLoginRequestHandler
import de.rendavia.mobileservice.customer.login.CustomerLoginRequestHandlerImpl
import de.rendavia.mobileservice.customer.passwordreset.ForgotPasswordRequestHandler
import de.rendavia.mobileservice.customer.passwordreset.ForgotPasswordRequestHandlerImpl
import de.rendavia.mobileservice.customer.storage.StorageRequestHandler
import de.rendavia.mobileservice.customer.storage.StorageRequestHandlerImpl
import de.rendavia.mobileservice.log.LogRequestHandler
import de.rendavia.mobileservice.log.LogRequestHandlerImpl
import de.rendavia.mobileservice.login.LoginRequestHandler
import de.rendavia.mobileservice.login.LoginRequestHandlerImpl
import de.rendavia.mobileservice.manifest.ManifestRequestHandler
import de.rendavia.mobileservice.manifest.ManifestRequestHandlerImpl
import de.rendavia.mobileservice.messages.MessagesRequestHandler
import de.rendavia.mobileservice.messages.MessagesRequestHandlerImpl
import de.rendavia.mobileservice.payment.PaymentRequestHandler
import de.rendavia.mobileservice.payment.PaymentRequestHandlerImpl
import de.rendavia.mobileservice.product.ProductRequestHandler
import de.rendavia.mobileservice.product.ProductRequestHandlerImpl
import de.rendavia.mobileservice.productPresets.ProductPresetsRequestHandler
import de.rendavia.mobileservice.productPresets.ProductPresetsRequestHandlerImpl
import de.rendavia.mobileservice.rawStream.RawByteRequestHandler
import de.rendavia.mobileservice.rawStream.RawByteRequestHandlerImpl
import de.rendavia.mobileservice.receipt.ReceiptRequestHandler
import de.rendavia.mobileservice.receipt.ReceiptRequestHandlerImpl
import de.rendavia.mobileservice.resource.ResourceRequestHandler
import de.rendavia.mobileservice.resource.ResourceRequestHandlerImpl
import de.rendavia.mobileservice.subsciptions.SubscriptionRequestHandler
import de.rendavia.mobileservice.subsciptions.SubscriptionRequestHandlerImpl
import de.rendavia.mobileservice.sync.SyncRequestHandler
import de.rendavia.mobileservice.sync.SyncRequestHandlerImpl
import de.rendavia.mobileservice.tconnect.TConnectRequestHandler
import de.rendavia.mobileservice.tconnect.TConnectRequestHandlerImpl
import de.rendavia.mobileservice.ticket.TicketRequestHandler
import de.rendavia.mobileservice.ticket.TicketRequestHandlerImpl
import kotlinx.serialization.json.Json

/**
 * Provides access to all network request handlers.
 */
class NetworkComponent(
    configuration: NetworkConfiguration,
    instantProvider: InstantProvider,
    languageProvider: LanguageProvider,
    authProvider: AuthProvider,
) {
    /**
     * Declared before client and staticRequestHandler because property initializers run top to
     * bottom and both of them receive this instance.
     */
    private val json = Json {
        // Response fields with no matching property are skipped instead of making decoding throw,
        // so extra server fields do not break parsing.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and absent nullable fields decode to null
        // instead of failing.
        explicitNulls = false
    }

    /**
     * A single instance for the component's lifetime. Every handler returned below receives this
     * same object, and recreate reconfigures it rather than replacing it.
     */
    private val client = MobileServiceKtorClient(
        configuration = configuration,
        instantProvider = instantProvider,
        languageProvider = languageProvider,
        authProvider = authProvider,
        json = json,
    )

    /**
     * Receives lambdas instead of values, so the helper reads the configuration and the underlying
     * client from the shared client each time it invokes them, not once at construction.
     */
    private val staticRequestHandler = StaticRequestHandler(
        { client.configuration },
        { client.client },
        languageProvider,
        json,
    )

    /**
     * Handlers obtained earlier still hold the same client object, so they work with whatever
     * state recreate leaves it in.
     */
    fun recreate(config: NetworkConfiguration) {
        client.recreate(config)
    }

    /**
     * Takes a transform of the current configuration instead of a full replacement, so callers
     * change only the parts they need.
     */
    fun updateConfiguration(update: (NetworkConfiguration) -> NetworkConfiguration) {
        val currentConfiguration = client.configuration
        // The transform's result goes to recreate unconditionally, so a transform that returns its
        // input unchanged still triggers a recreate.
        recreate(config = update.invoke(currentConfiguration))
    }

    /**
     * Each getter builds a new handler on every call, so callers get a different instance each
     * time; all of those instances share the one client.
     */
    fun getLoginHandler(): LoginRequestHandler = LoginRequestHandlerImpl(client)

    fun getCustomerCurrentHandler(): CustomerCurrentRequestHandler = CustomerCurrentRequestHandlerImpl(client)

    fun getLogHandler(): LogRequestHandler = LogRequestHandlerImpl(client)

    fun getResourceHandler(): ResourceRequestHandler = ResourceRequestHandlerImpl(client)

    fun getProductPresetsHandler(): ProductPresetsRequestHandler = ProductPresetsRequestHandlerImpl(client)

    /**
     * One of three handlers that also get the static helper, alongside the product and manifest
     * handlers.
     */
    fun getMessageHandler(): MessagesRequestHandler = MessagesRequestHandlerImpl(client, staticRequestHandler)

    fun getSyncHandler(): SyncRequestHandler = SyncRequestHandlerImpl(client)

    fun getCustomerHandler(): ForgotPasswordRequestHandler = ForgotPasswordRequestHandlerImpl(client)

    fun getStorageHandler(): StorageRequestHandler = StorageRequestHandlerImpl(client)

    fun getEmailRequestHandler(): EmailRequestHandler = EmailRequestHandlerImpl(client)

    fun getPaymentHandler(): PaymentRequestHandler = PaymentRequestHandlerImpl(client)

    fun getRawByteRequestHandler(): RawByteRequestHandler = RawByteRequestHandlerImpl(client)

    fun getTConnectRequestHandler(): TConnectRequestHandler = TConnectRequestHandlerImpl(client)

    fun getCartPriceRequestHandler(): CartPriceRequestHandler = CartPriceRequestHandlerImpl(client)

    fun getReceiptRequestHandler(): ReceiptRequestHandler = ReceiptRequestHandlerImpl(client)

    fun getAccountDeletionHandler(): AccountDeletionRequestHandler = AccountDeletionRequestHandlerImpl(client)

    fun getCustomerDataRequestHandler(): CustomerDataRequestHandler = CustomerDataRequestHandlerImpl(client)

    fun getSubscriptionHandler(): SubscriptionRequestHandler = SubscriptionRequestHandlerImpl(client)

    /**
     * Also receives the static helper, which reads the shared client's current configuration
     * through its lambdas.
     */
    fun getProductRequestHandler(): ProductRequestHandler = ProductRequestHandlerImpl(client, staticRequestHandler)

    fun getManifestRequestHandler(): ManifestRequestHandler = ManifestRequestHandlerImpl(client, staticRequestHandler)

    fun getTicketRequestHandler(): TicketRequestHandler = TicketRequestHandlerImpl(client)

    fun getBuyRequestHandler(): BuyRequestHandler = BuyRequestHandlerImpl(client)

    /**
     * Like every getter above, this is a plain constructor call with no caching, so each call
     * returns a new handler.
     */
    fun getLoginCredentialsRequestHandler(): CustomerLoginRequestHandler = CustomerLoginRequestHandlerImpl(client)
}
