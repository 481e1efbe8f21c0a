/*
 * Builds EntitlementCodeBitmapGenerator instances for Dagger. It holds a provider of the compute
 * CoroutineContext and asks it for a context on each get call.
 */
package de.rendavia.mobility.ticket.ui.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

public final class EntitlementCodeBitmapGenerator_Factory implements Factory<EntitlementCodeBitmapGenerator> {
  private final Provider<CoroutineContext> computeContextProvider;

  public EntitlementCodeBitmapGenerator_Factory(
      Provider<CoroutineContext> computeContextProvider) {
    this.computeContextProvider = computeContextProvider;
  }

  @Override
  public EntitlementCodeBitmapGenerator get() {
    // Each call constructs a new generator. Whether the context is shared between generators
    // depends only on how the supplied provider is bound.
    return newInstance(computeContextProvider.get());
  }

  public static EntitlementCodeBitmapGenerator_Factory create(
      Provider<CoroutineContext> computeContextProvider) {
    return new EntitlementCodeBitmapGenerator_Factory(computeContextProvider);
  }

  public static EntitlementCodeBitmapGenerator newInstance(CoroutineContext computeContext) {
    return new EntitlementCodeBitmapGenerator(computeContext);
  }
}
