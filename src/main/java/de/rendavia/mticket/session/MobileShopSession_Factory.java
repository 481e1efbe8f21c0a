/*
 * Builds MobileShopSession instances for Dagger from nine injected providers. The constructor only
 * stores the providers, and nothing is resolved until get() runs. get() fetches six dependencies
 * at once, hands over the login request handler, logout helper and login helper as Lazy wrappers,
 * and then delegates to newInstance for the constructor call. create and newInstance are static
 * entry points, so callers can build either the factory or a session without touching the fields.
 * No state is shared between calls beyond the stored providers.
 */
package de.rendavia.mticket.session;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import de.rendavia.mobileservice.login.LoginRequestHandler;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.utils.CoDispatchers;
import de.rendavia.networktime.TimeProvider;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

/**
 * Every field is final and set once, so one factory can serve repeated get() calls without
 * changing between them.
 */
public final class MobileShopSession_Factory implements Factory<MobileShopSession> {
    private final Provider<Context> contextProvider;

    private final Provider<SharedPrefsWrapper> sharedPreferencesProvider;

    private final Provider<LoginRequestHandler> loginHandlerProvider;

    private final Provider<LogoutHelper> logoutHelperProvider;

    private final Provider<LoginHelper> loginHelperProvider;

    private final Provider<TimeProvider> timeProvider;

    private final Provider<CoDispatchers> coDispatchersProvider;

    private final Provider<CoroutineScope> scopeProvider;

    private final Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider;

    public MobileShopSession_Factory(Provider<Context> contextProvider,
            Provider<SharedPrefsWrapper> sharedPreferencesProvider,
            Provider<LoginRequestHandler> loginHandlerProvider,
            Provider<LogoutHelper> logoutHelperProvider,
            Provider<LoginHelper> loginHelperProvider, Provider<TimeProvider> timeProvider,
            Provider<CoDispatchers> coDispatchersProvider,
            Provider<CoroutineScope> scopeProvider,
            Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider) {
        this.contextProvider = contextProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.loginHandlerProvider = loginHandlerProvider;
        this.logoutHelperProvider = logoutHelperProvider;
        this.loginHelperProvider = loginHelperProvider;
        this.timeProvider = timeProvider;
        this.coDispatchersProvider = coDispatchersProvider;
        this.scopeProvider = scopeProvider;
        this.quickCheckoutPaymentRepositoryProvider = quickCheckoutPaymentRepositoryProvider;
    }

    @Override
    public MobileShopSession get() {
        // Each call builds a new session and calls get() on six providers again, so whether those
        // objects are shared depends on how the providers are scoped. The three DoubleCheck.lazy
        // wrappers are also new on each call. Each one invokes its provider at most once, on its
        // own first get(), and then returns that cached value, so the login handler and helpers
        // are not created while the session is being constructed.
        return newInstance(contextProvider.get(), sharedPreferencesProvider.get(), DoubleCheck.lazy(loginHandlerProvider), DoubleCheck.lazy(logoutHelperProvider), DoubleCheck.lazy(loginHelperProvider), timeProvider.get(), coDispatchersProvider.get(), scopeProvider.get(), quickCheckoutPaymentRepositoryProvider.get());
    }

    /**
     * Returns a new factory on each call and resolves nothing, so providers can be passed in
     * before their targets can be built.
     */
    public static MobileShopSession_Factory create(Provider<Context> contextProvider,
            Provider<SharedPrefsWrapper> sharedPreferencesProvider,
            Provider<LoginRequestHandler> loginHandlerProvider,
            Provider<LogoutHelper> logoutHelperProvider,
            Provider<LoginHelper> loginHelperProvider, Provider<TimeProvider> timeProvider,
            Provider<CoDispatchers> coDispatchersProvider,
            Provider<CoroutineScope> scopeProvider,
            Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider) {
        return new MobileShopSession_Factory(contextProvider, sharedPreferencesProvider, loginHandlerProvider, logoutHelperProvider, loginHelperProvider, timeProvider, coDispatchersProvider, scopeProvider, quickCheckoutPaymentRepositoryProvider);
    }
    /**
     * Takes already resolved values and Lazy handles, so a session can be built directly without
     * going through get() or any provider.
     */
    public static MobileShopSession newInstance(Context context,
            SharedPrefsWrapper sharedPreferences, Lazy<LoginRequestHandler> loginHandler,
            Lazy<LogoutHelper> logoutHelper, Lazy<LoginHelper> loginHelper, TimeProvider timeProvider,
            CoDispatchers coDispatchers, CoroutineScope scope,
            QuickCheckoutPaymentRepository quickCheckoutPaymentRepository) {
        return new MobileShopSession(context, sharedPreferences, loginHandler, logoutHelper, loginHelper, timeProvider, coDispatchers, scope, quickCheckoutPaymentRepository);
    }
}
