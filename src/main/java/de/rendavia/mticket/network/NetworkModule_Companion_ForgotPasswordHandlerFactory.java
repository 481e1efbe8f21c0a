package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.customer.passwordreset.ForgotPasswordRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.forgotPasswordHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_ForgotPasswordHandlerFactory implements Factory<ForgotPasswordRequestHandler> {
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_ForgotPasswordHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  @Override
  public ForgotPasswordRequestHandler get() {
    return forgotPasswordHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_ForgotPasswordHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_ForgotPasswordHandlerFactory(networkComponentProvider);
  }

  public static ForgotPasswordRequestHandler forgotPasswordHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.forgotPasswordHandler(networkComponent));
  }
}
