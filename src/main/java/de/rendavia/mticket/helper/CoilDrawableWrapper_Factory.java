/*
 * Lets Dagger build CoilDrawableWrapper: get takes a Context from the provider and makes a new
 * wrapper on every call. create wraps a provider in a factory, and newInstance builds a wrapper
 * from a given Context.
 */
package de.rendavia.mticket.helper;

import dagger.internal.Factory;

import android.content.Context;

import javax.inject.Provider;

/**
 * Dagger factory of CoilDrawableWrapper, written as dagger-compiler writes it.
 */
public final class CoilDrawableWrapper_Factory implements Factory<CoilDrawableWrapper> {
  /**
   * The provider is asked again on each get, so the Context is whatever it supplies at that
   * moment.
   */
  private final Provider<Context> contextProvider;

  public CoilDrawableWrapper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CoilDrawableWrapper get() {
    return newInstance(contextProvider.get());
  }

  public static CoilDrawableWrapper_Factory create(Provider<Context> contextProvider) {
    return new CoilDrawableWrapper_Factory(contextProvider);
  }

  public static CoilDrawableWrapper newInstance(Context context) {
    return new CoilDrawableWrapper(context);
  }
}
