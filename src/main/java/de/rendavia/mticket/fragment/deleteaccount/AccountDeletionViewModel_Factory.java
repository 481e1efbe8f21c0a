/*
 * Builds AccountDeletionViewModel objects for Dagger from a MobileShopSession and an
 * AccountDeletionRequestHandler. get() asks both providers, the session first, and passes the
 * results to newInstance, which calls the constructor in that same argument order. create only
 * wraps the providers, so nothing is looked up until get() runs.
 */
package de.rendavia.mticket.fragment.deleteaccount;

import dagger.internal.Factory;

import de.rendavia.mobileservice.customer.accountdeletion.AccountDeletionRequestHandler;
import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

/**
 * Dagger factory of AccountDeletionViewModel, written as dagger-compiler writes it.
 */
public final class AccountDeletionViewModel_Factory implements Factory<AccountDeletionViewModel> {
  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<AccountDeletionRequestHandler> requestHandlerProvider;

  public AccountDeletionViewModel_Factory(Provider<MobileShopSession> mobileShopSessionProvider, Provider<AccountDeletionRequestHandler> requestHandlerProvider) {
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.requestHandlerProvider = requestHandlerProvider;
  }

  @Override
  public AccountDeletionViewModel get() {
    // Both lookups happen on every call, so each view model gets what the providers return at that
    // moment; a provider that throws stops construction before the constructor runs.
    return newInstance(mobileShopSessionProvider.get(), requestHandlerProvider.get());
  }

  public static AccountDeletionViewModel_Factory create(Provider<MobileShopSession> mobileShopSessionProvider, Provider<AccountDeletionRequestHandler> requestHandlerProvider) {
    return new AccountDeletionViewModel_Factory(mobileShopSessionProvider, requestHandlerProvider);
  }

  public static AccountDeletionViewModel newInstance(MobileShopSession mobileShopSession, AccountDeletionRequestHandler requestHandler) {
    return new AccountDeletionViewModel(mobileShopSession, requestHandler);
  }
}
