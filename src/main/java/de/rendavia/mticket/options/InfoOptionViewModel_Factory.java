/*
 * Dagger factory for InfoOptionViewModel. get asks the session provider for a MobileShopSession on
 * every call and passes it to the constructor. create builds the factory from a provider, and
 * newInstance builds the view model directly from a session the caller already has.
 */
package de.rendavia.mticket.options;

import dagger.internal.Factory;

import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class InfoOptionViewModel_Factory implements Factory<InfoOptionViewModel> {
  private final Provider<MobileShopSession> mobileShopSessionProvider;

  public InfoOptionViewModel_Factory(Provider<MobileShopSession> mobileShopSessionProvider) {
    this.mobileShopSessionProvider = mobileShopSessionProvider;
  }

  @Override
  public InfoOptionViewModel get() {
    return newInstance(mobileShopSessionProvider.get());
  }

  public static InfoOptionViewModel_Factory create(
      Provider<MobileShopSession> mobileShopSessionProvider) {
    return new InfoOptionViewModel_Factory(mobileShopSessionProvider);
  }

  public static InfoOptionViewModel newInstance(MobileShopSession mobileShopSession) {
    return new InfoOptionViewModel(mobileShopSession);
  }
}
