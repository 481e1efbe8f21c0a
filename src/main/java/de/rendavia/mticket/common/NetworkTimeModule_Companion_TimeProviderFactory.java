/*
 * Hands Dagger the TimeProvider of NetworkTimeModule's companion, passing it the Context from the
 * Provider.
 */
package de.rendavia.mticket.common;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import de.rendavia.networktime.TimeProvider;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkTimeModule.timeProvider, written as dagger-compiler writes it.
 */
public final class NetworkTimeModule_Companion_TimeProviderFactory implements Factory<TimeProvider> {
  private final Provider<Context> contextProvider;

  public NetworkTimeModule_Companion_TimeProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TimeProvider get() {
    return timeProvider(contextProvider.get());
  }

  public static NetworkTimeModule_Companion_TimeProviderFactory create(Provider<Context> contextProvider) {
    return new NetworkTimeModule_Companion_TimeProviderFactory(contextProvider);
  }

  public static TimeProvider timeProvider(Context context) {
    // The companion method keeps the first started NetworkTimeProvider in a volatile field guarded
    // by a lock. Every later call returns that same instance, so the Context matters only on the
    // first call. The null check throws if null ever comes back.
    return Preconditions.checkNotNullFromProvides(NetworkTimeModule.Companion.timeProvider(context));
  }
}
