/*
 * Builds the NetworkComponent that the other factories here take as their one input. get()
 * resolves a Context, a TimeProvider and an AuthProvider from three providers, in that order,
 * passes them to NetworkModule.Companion.networkComponent and null-checks the result.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.core.AuthProvider;
import de.rendavia.networktime.TimeProvider;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.networkComponent, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_NetworkComponentFactory implements Factory<NetworkComponent> {
  /**
   * Each provider is read only inside get(), so none of the three dependencies is resolved at
   * construction.
   */
  private final Provider<Context> contextProvider;
  private final Provider<TimeProvider> timeProviderProvider;
  private final Provider<AuthProvider> authProviderProvider;

  public NetworkModule_Companion_NetworkComponentFactory(Provider<Context> contextProvider, Provider<TimeProvider> timeProviderProvider, Provider<AuthProvider> authProviderProvider) {
    this.contextProvider = contextProvider;
    this.timeProviderProvider = timeProviderProvider;
    this.authProviderProvider = authProviderProvider;
  }

  /**
   * Nothing is cached; each call resolves all three inputs and runs the module method again.
   */
  @Override
  public NetworkComponent get() {
    return networkComponent(contextProvider.get(), timeProviderProvider.get(), authProviderProvider.get());
  }

  public static NetworkModule_Companion_NetworkComponentFactory create(Provider<Context> contextProvider, Provider<TimeProvider> timeProviderProvider, Provider<AuthProvider> authProviderProvider) {
    return new NetworkModule_Companion_NetworkComponentFactory(contextProvider, timeProviderProvider, authProviderProvider);
  }

  /**
   * A null from the module becomes NullPointerException; callers holding the three inputs can call
   * this directly.
   */
  public static NetworkComponent networkComponent(Context context, TimeProvider timeProvider, AuthProvider authProvider) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.networkComponent(context, timeProvider, authProvider));
  }
}
