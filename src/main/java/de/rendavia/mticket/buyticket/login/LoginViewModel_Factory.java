/*
 * Builds LoginViewModel objects for Dagger by holding one Provider per constructor dependency and
 * resolving them only when an instance is requested. The usual path runs through create, which
 * builds the factory, and then get, which pulls a value from each provider and passes them in
 * fixed order to newInstance. newInstance calls the LoginViewModel constructor directly, so it can
 * also be used on its own when the dependencies are already at hand.
 */
package de.rendavia.mticket.buyticket.login;

import dagger.internal.Factory;

import de.rendavia.mobileservice.customer.passwordreset.ForgotPasswordRequestHandler;
import de.rendavia.mticket.fragment.login.connect.TConnectRepository;
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  // Each provider field is set once in the constructor and read only in get, so the factory holds
  // no resolved dependency values between calls.
  private final Provider<TConnectRepository> tConnectRepositoryProvider;

  private final Provider<ResourceRepositoryWrapper> resourceRepositoryProvider;

  private final Provider<ForgotPasswordRequestHandler> customerHandlerProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  public LoginViewModel_Factory(Provider<TConnectRepository> tConnectRepositoryProvider,
      Provider<ResourceRepositoryWrapper> resourceRepositoryProvider,
      Provider<ForgotPasswordRequestHandler> customerHandlerProvider,
      Provider<SharedPrefsWrapper> sharedPrefsProvider,
      Provider<CoDispatchers> coDispatchersProvider,
      Provider<MobileShopSession> mobileShopSessionProvider) {
    this.tConnectRepositoryProvider = tConnectRepositoryProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.customerHandlerProvider = customerHandlerProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
  }

  @Override
  public LoginViewModel get() {
    // Calls get on every provider each time, so whether a dependency is shared or new depends on
    // how that Provider is bound. The argument order must match the parameter order of
    // newInstance.
    return newInstance(tConnectRepositoryProvider.get(), resourceRepositoryProvider.get(), customerHandlerProvider.get(), sharedPrefsProvider.get(), coDispatchersProvider.get(), mobileShopSessionProvider.get());
  }

  public static LoginViewModel_Factory create(
      Provider<TConnectRepository> tConnectRepositoryProvider,
      Provider<ResourceRepositoryWrapper> resourceRepositoryProvider,
      Provider<ForgotPasswordRequestHandler> customerHandlerProvider,
      Provider<SharedPrefsWrapper> sharedPrefsProvider,
      Provider<CoDispatchers> coDispatchersProvider,
      Provider<MobileShopSession> mobileShopSessionProvider) {
    // Keeps no cache, so each call to create returns a separate factory wrapping the same
    // providers.
    return new LoginViewModel_Factory(tConnectRepositoryProvider, resourceRepositoryProvider, customerHandlerProvider, sharedPrefsProvider, coDispatchersProvider, mobileShopSessionProvider);
  }

  public static LoginViewModel newInstance(TConnectRepository tConnectRepository,
      ResourceRepositoryWrapper resourceRepository, ForgotPasswordRequestHandler customerHandler,
      SharedPrefsWrapper sharedPrefs, CoDispatchers coDispatchers,
      MobileShopSession mobileShopSession) {
    // The parameter order mirrors the LoginViewModel constructor one to one, and every argument
    // has a different type.
    return new LoginViewModel(tConnectRepository, resourceRepository, customerHandler, sharedPrefs, coDispatchers, mobileShopSession);
  }
}
