package de.rendavia.mticket.network;

import dagger.internal.Factory;

import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

/**
 * Dagger factory of AuthProviderImpl, written as dagger-compiler writes it.
 */
public final class AuthProviderImpl_Factory implements Factory<AuthProviderImpl> {
  private final Provider<MobileShopSession> sessionProvider;

  public AuthProviderImpl_Factory(Provider<MobileShopSession> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public AuthProviderImpl get() {
    return newInstance(sessionProvider.get());
  }

  public static AuthProviderImpl_Factory create(Provider<MobileShopSession> sessionProvider) {
    return new AuthProviderImpl_Factory(sessionProvider);
  }

  public static AuthProviderImpl newInstance(MobileShopSession session) {
    return new AuthProviderImpl(session);
  }
}
