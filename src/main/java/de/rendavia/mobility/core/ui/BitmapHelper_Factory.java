/*
 * Creates BitmapHelper instances with the compute CoroutineContext that the injected provider
 * yields. The static create and newInstance methods let callers build the factory or a helper
 * without an instance.
 */
package de.rendavia.mobility.core.ui;

import dagger.internal.Factory;

import kotlin.coroutines.CoroutineContext;

import javax.inject.Provider;

public final class BitmapHelper_Factory implements Factory<BitmapHelper> {
  private final Provider<CoroutineContext> computeContextProvider;

  public BitmapHelper_Factory(Provider<CoroutineContext> computeContextProvider) {
    this.computeContextProvider = computeContextProvider;
  }

  @Override
  public BitmapHelper get() {
    // Each get builds a new BitmapHelper and reads the context provider again.
    return newInstance(computeContextProvider.get());
  }

  public static BitmapHelper_Factory create(Provider<CoroutineContext> computeContextProvider) {
    return new BitmapHelper_Factory(computeContextProvider);
  }

  public static BitmapHelper newInstance(CoroutineContext computeContext) {
    return new BitmapHelper(computeContext);
  }
}
