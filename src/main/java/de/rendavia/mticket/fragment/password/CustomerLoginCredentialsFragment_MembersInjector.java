/*
 * Dagger members injector that fills the three @Inject fields of CustomerLoginCredentialsFragment.
 * injectMembers takes one instance from each provider and assigns it through the matching static
 * helper. The helpers write the public fields directly, which is why those fields cannot be
 * private. The fragment receives these values when onAttach asks the main component to inject it.
 */
package de.rendavia.mticket.fragment.password;

import dagger.MembersInjector;

import de.rendavia.mobileservice.customer.login.CustomerLoginRequestHandler;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

public final class CustomerLoginCredentialsFragment_MembersInjector implements MembersInjector<CustomerLoginCredentialsFragment> {
  /**
   * The providers are held and asked for a value only when injectMembers runs, not when the
   * injector is built.
   */
  private final Provider<CustomerLoginRequestHandler> requestHandlerProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsProvider;

  public CustomerLoginCredentialsFragment_MembersInjector(
      Provider<CustomerLoginRequestHandler> requestHandlerProvider,
      Provider<MobileShopSession> mobileShopSessionProvider,
      Provider<SharedPrefsWrapper> sharedPrefsProvider) {
    this.requestHandlerProvider = requestHandlerProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
  }

  /**
   * Static factory that wraps the three providers in a new injector without reading from them.
   */
  public static MembersInjector<CustomerLoginCredentialsFragment> create(
      Provider<CustomerLoginRequestHandler> requestHandlerProvider,
      Provider<MobileShopSession> mobileShopSessionProvider,
      Provider<SharedPrefsWrapper> sharedPrefsProvider) {
    return new CustomerLoginCredentialsFragment_MembersInjector(requestHandlerProvider, mobileShopSessionProvider, sharedPrefsProvider);
  }

  @Override
  public void injectMembers(CustomerLoginCredentialsFragment instance) {
    // The fields are assigned in declaration order, and each provider is read exactly once per
    // injection.
    injectRequestHandler(instance, requestHandlerProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectSharedPrefs(instance, sharedPrefsProvider.get());
  }

  public static void injectRequestHandler(CustomerLoginCredentialsFragment instance,
      CustomerLoginRequestHandler requestHandler) {
    // Writes the field directly, which lets callers inject a single dependency without going
    // through the providers.
    instance.requestHandler = requestHandler;
  }

  public static void injectMobileShopSession(CustomerLoginCredentialsFragment instance,
      MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }

  public static void injectSharedPrefs(CustomerLoginCredentialsFragment instance,
      SharedPrefsWrapper sharedPrefs) {
    instance.sharedPrefs = sharedPrefs;
  }
}
