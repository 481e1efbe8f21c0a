package de.rendavia.mticket.network

import android.content.Context
import dagger.Module
import dagger.Provides
import de.rendavia.mobileservice.component.InstantProvider
import de.rendavia.mobileservice.component.LanguageProvider
import de.rendavia.mobileservice.component.NetworkComponent
import de.rendavia.mobileservice.component.NetworkConfiguration
import de.rendavia.mobileservice.core.AuthProvider
import de.rendavia.mobileservice.buy.BuyRequestHandler
import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler
import de.rendavia.mobileservice.customer.accountdeletion.AccountDeletionRequestHandler
import de.rendavia.mobileservice.customer.current.CustomerCurrentRequestHandler
import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler
import de.rendavia.mobileservice.customer.email.EmailRequestHandler
import de.rendavia.mobileservice.customer.login.CustomerLoginRequestHandler
import de.rendavia.mobileservice.customer.passwordreset.ForgotPasswordRequestHandler
import de.rendavia.mobileservice.customer.storage.StorageRequestHandler
import de.rendavia.mobileservice.log.LogRequestHandler
import de.rendavia.mobileservice.login.LoginRequestHandler
import de.rendavia.mobileservice.manifest.ManifestRequestHandler
import de.rendavia.mobileservice.messages.MessagesRequestHandler
import de.rendavia.mobileservice.payment.PaymentRequestHandler
import de.rendavia.mobileservice.product.ProductRequestHandler
import de.rendavia.mobileservice.productPresets.ProductPresetsRequestHandler
import de.rendavia.mobileservice.receipt.ReceiptRequestHandler
import de.rendavia.mobileservice.resource.ResourceRequestHandler
import de.rendavia.mobileservice.subsciptions.SubscriptionRequestHandler
import de.rendavia.mobileservice.sync.SyncRequestHandler
import de.rendavia.mobileservice.tconnect.TConnectRequestHandler
import de.rendavia.mobileservice.ticket.TicketRequestHandler
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.networktime.TimeProvider
import javax.inject.Singleton

/**
 * Hands the mobile service client and its request handlers to the shop.
 */
@Module
interface NetworkModule {

    companion object {

        /**
         * The client of the active backend: its host, port, user agent and key, the network time for
         * the request date and the app language.
         */
        @Provides
        @Singleton
        fun networkComponent(context: Context, timeProvider: TimeProvider, authProvider: AuthProvider): NetworkComponent {
            val configuration = configuration(context, BackendManager.getActiveBackend())
            return NetworkComponent(
                configuration,
                InstantProvider { timeProvider.instant },
                LanguageProvider { BackendManager.getActiveBackend().getAppLanguage(context) },
                authProvider,
            )
        }

        @Provides
        fun forgotPasswordHandler(networkComponent: NetworkComponent): ForgotPasswordRequestHandler = networkComponent.getCustomerHandler()

        @Provides
        fun getAccountDeletionRequestHandler(networkComponent: NetworkComponent): AccountDeletionRequestHandler = networkComponent.getAccountDeletionHandler()

        @Provides
        fun getBuyRequestHandler(networkComponent: NetworkComponent): BuyRequestHandler = networkComponent.getBuyRequestHandler()

        @Provides
        fun getCartPriceRequestHandler(networkComponent: NetworkComponent): CartPriceRequestHandler = networkComponent.getCartPriceRequestHandler()

        @Provides
        fun getCustomerCurrentHandler(networkComponent: NetworkComponent): CustomerCurrentRequestHandler = networkComponent.getCustomerCurrentHandler()

        @Provides
        fun getCustomerDataRequestHandler(networkComponent: NetworkComponent): CustomerDataRequestHandler = networkComponent.getCustomerDataRequestHandler()

        @Provides
        fun getCustomerLoginCredentialsRequestHelper(networkComponent: NetworkComponent): CustomerLoginRequestHandler = networkComponent.getLoginCredentialsRequestHandler()

        @Provides
        fun getEmailRequestHandler(networkComponent: NetworkComponent): EmailRequestHandler = networkComponent.getEmailRequestHandler()

        @Provides
        fun getManifestRequestHandler(networkComponent: NetworkComponent): ManifestRequestHandler = networkComponent.getManifestRequestHandler()

        @Provides
        fun getProductRequestHandler(networkComponent: NetworkComponent): ProductRequestHandler = networkComponent.getProductRequestHandler()

        @Provides
        fun getReceiptRequestHandler(networkComponent: NetworkComponent): ReceiptRequestHandler = networkComponent.getReceiptRequestHandler()

        @Provides
        fun getSubscriptionRequestHandler(networkComponent: NetworkComponent): SubscriptionRequestHandler = networkComponent.getSubscriptionHandler()

        @Provides
        fun getTConnectRequestHandler(networkComponent: NetworkComponent): TConnectRequestHandler = networkComponent.getTConnectRequestHandler()

        @Provides
        fun getTicketRequestHandler(networkComponent: NetworkComponent): TicketRequestHandler = networkComponent.getTicketRequestHandler()

        @Provides
        fun logHandler(networkComponent: NetworkComponent): LogRequestHandler = networkComponent.getLogHandler()

        @Provides
        fun loginHandler(networkComponent: NetworkComponent): LoginRequestHandler = networkComponent.getLoginHandler()

        @Provides
        fun messageHandler(networkComponent: NetworkComponent): MessagesRequestHandler = networkComponent.getMessageHandler()

        @Provides
        fun paymentRequestHandler(networkComponent: NetworkComponent): PaymentRequestHandler = networkComponent.getPaymentHandler()

        @Provides
        fun productPresetHandler(networkComponent: NetworkComponent): ProductPresetsRequestHandler = networkComponent.getProductPresetsHandler()

        @Provides
        fun resourceHandler(networkComponent: NetworkComponent): ResourceRequestHandler = networkComponent.getResourceHandler()

        @Provides
        fun storageHandler(networkComponent: NetworkComponent): StorageRequestHandler = networkComponent.getStorageHandler()

        @Provides
        fun synHandler(networkComponent: NetworkComponent): SyncRequestHandler = networkComponent.getSyncHandler()

        /**
         * The client's settings for the backend: its host, port, user agent, the device and the key.
         */
        fun configuration(context: Context, backend: Backend) = NetworkConfiguration(
            host = backend.host,
            port = backend.port?.get() ?: DEFAULT_PORT,
            userAgentConfiguration = backend.getUserAgentConfiguration(context),
            deviceIdentifier = backend.getDeviceIdentifier(context),
            apiKey = backend.apiKey,
        )

        private const val DEFAULT_PORT = 443
    }
}
