/*
 * Supplies AccountDeletionRequestHandler instances. get() asks the held provider for a
 * NetworkComponent, passes it to NetworkModule.Companion.getAccountDeletionRequestHandler and
 * returns the result only after a non-null check.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.customer.accountdeletion.AccountDeletionRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getAccountDeletionRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetAccountDeletionRequestHandlerFactory implements Factory<AccountDeletionRequestHandler> {
  /**
   * Sole state, read on every get() call rather than resolved once at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetAccountDeletionRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Caches nothing, so each call fetches a component and runs the module method again.
   */
  @Override
  public AccountDeletionRequestHandler get() {
    return getAccountDeletionRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetAccountDeletionRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetAccountDeletionRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Throws NullPointerException if the module method yields null; usable directly when a component
   * is already at hand.
   */
  public static AccountDeletionRequestHandler getAccountDeletionRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getAccountDeletionRequestHandler(networkComponent));
  }
}
