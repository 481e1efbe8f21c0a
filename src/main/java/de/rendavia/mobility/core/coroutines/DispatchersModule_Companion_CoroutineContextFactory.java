/*
 * Supplies the compute CoroutineContext by calling DispatchersModule.Companion.coroutineContext()
 * on every get, so nothing is cached here.
 */
package de.rendavia.mobility.core.coroutines;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.coroutines.CoroutineContext;

public final class DispatchersModule_Companion_CoroutineContextFactory implements Factory<CoroutineContext> {
  @Override
  public CoroutineContext get() {
    return coroutineContext();
  }

  public static DispatchersModule_Companion_CoroutineContextFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineContext coroutineContext() {
    // checkNotNullFromProvides throws if the provider method returns null, instead of passing a
    // null into the graph.
    return Preconditions.checkNotNullFromProvides(DispatchersModule.Companion.coroutineContext());
  }

  /**
   * One stateless instance is shared, and the holder class creates it on the first call to
   * create().
   */
  private static final class InstanceHolder {
    private static final DispatchersModule_Companion_CoroutineContextFactory INSTANCE = new DispatchersModule_Companion_CoroutineContextFactory();
  }
}
