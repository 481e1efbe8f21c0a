/*
 * Builds MobileShopSubscriptionUseCases for Dagger from seven injected providers. The constructor
 * and create only store the providers. get() then resolves every one of them and passes the
 * results to newInstance, which calls the use-case constructor. Unlike the session factory, no
 * dependency is wrapped in Lazy, so all of them, including the MobileShopSession, are obtained at
 * the moment get() runs.
 */
package de.rendavia.mticket.subscription;

import dagger.internal.Factory;

import de.rendavia.mobileservice.subsciptions.SubscriptionRequestHandler;
import de.rendavia.mticket.helper.CoilDrawableWrapper;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.utils.CoDispatchers;
import de.rendavia.networktime.TimeProvider;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class MobileShopSubscriptionUseCases_Factory implements Factory<MobileShopSubscriptionUseCases> {
    private final Provider<CoroutineScope> scopeProvider;

    private final Provider<SubscriptionRequestHandler> requestHandlerProvider;

    private final Provider<CoilDrawableWrapper> imageRequesterProvider;

    private final Provider<PaymentMethodAppearanceMapper> paymentMethodMapperProvider;

    private final Provider<TimeProvider> timeProvider;

    private final Provider<CoDispatchers> coDispatchersProvider;

    /**
     * Supplies the session object. get() queries it once per built instance, so the use cases keep
     * whatever session this provider returns at that moment rather than fetching one later.
     */
    private final Provider<MobileShopSession> mobileShopSessionProvider;

    public MobileShopSubscriptionUseCases_Factory(Provider<CoroutineScope> scopeProvider,
            Provider<SubscriptionRequestHandler> requestHandlerProvider,
            Provider<CoilDrawableWrapper> imageRequesterProvider,
            Provider<PaymentMethodAppearanceMapper> paymentMethodMapperProvider,
            Provider<TimeProvider> timeProvider, Provider<CoDispatchers> coDispatchersProvider,
            Provider<MobileShopSession> mobileShopSessionProvider) {
        this.scopeProvider = scopeProvider;
        this.requestHandlerProvider = requestHandlerProvider;
        this.imageRequesterProvider = imageRequesterProvider;
        this.paymentMethodMapperProvider = paymentMethodMapperProvider;
        this.timeProvider = timeProvider;
        this.coDispatchersProvider = coDispatchersProvider;
        this.mobileShopSessionProvider = mobileShopSessionProvider;
    }

    @Override
    public MobileShopSubscriptionUseCases get() {
        // A new MobileShopSubscriptionUseCases is constructed on every call. The providers are
        // queried left to right in the order of the fields, and if any provider's get() throws, no
        // instance is created.
        return newInstance(scopeProvider.get(), requestHandlerProvider.get(), imageRequesterProvider.get(), paymentMethodMapperProvider.get(), timeProvider.get(), coDispatchersProvider.get(), mobileShopSessionProvider.get());
    }

    /**
     * Returns a new factory on each call and resolves nothing, so the providers are only used once
     * get() is called.
     */
    public static MobileShopSubscriptionUseCases_Factory create(
            Provider<CoroutineScope> scopeProvider,
            Provider<SubscriptionRequestHandler> requestHandlerProvider,
            Provider<CoilDrawableWrapper> imageRequesterProvider,
            Provider<PaymentMethodAppearanceMapper> paymentMethodMapperProvider,
            Provider<TimeProvider> timeProvider, Provider<CoDispatchers> coDispatchersProvider,
            Provider<MobileShopSession> mobileShopSessionProvider) {
        return new MobileShopSubscriptionUseCases_Factory(scopeProvider, requestHandlerProvider, imageRequesterProvider, paymentMethodMapperProvider, timeProvider, coDispatchersProvider, mobileShopSessionProvider);
    }
    /**
     * Static, so a caller that already holds resolved values can construct the use cases directly;
     * the parameters match the constructor one for one.
     */
    public static MobileShopSubscriptionUseCases newInstance(CoroutineScope scope,
            SubscriptionRequestHandler requestHandler, CoilDrawableWrapper imageRequester,
            PaymentMethodAppearanceMapper paymentMethodMapper, TimeProvider timeProvider,
            CoDispatchers coDispatchers, MobileShopSession mobileShopSession) {
        return new MobileShopSubscriptionUseCases(scope, requestHandler, imageRequester, paymentMethodMapper, timeProvider, coDispatchers, mobileShopSession);
    }
}
