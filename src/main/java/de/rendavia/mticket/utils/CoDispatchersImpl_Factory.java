/*
 * Dagger factory whose create() always returns one shared factory and whose get() builds a new
 * CoDispatchersImpl on every call.
 */
package de.rendavia.mticket.utils;

import dagger.internal.Factory;

/**
 * Dagger factory of CoDispatchersImpl, written as dagger-compiler writes it.
 */
public final class CoDispatchersImpl_Factory implements Factory<CoDispatchersImpl> {
  @Override
  public CoDispatchersImpl get() {
    return newInstance();
  }

  public static CoDispatchersImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoDispatchersImpl newInstance() {
    return new CoDispatchersImpl();
  }

  /**
   * The holder class creates the single factory lazily, on the first create() call, through JVM
   * class initialisation.
   */
  private static final class InstanceHolder {
    private static final CoDispatchersImpl_Factory INSTANCE = new CoDispatchersImpl_Factory();
  }
}
