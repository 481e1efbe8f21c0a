/*
 * Creates ExceptionHandlingUiComponent with the set of registered ExceptionUiHandler bindings. The
 * set is passed on as a provider rather than as a resolved set.
 */
package de.rendavia.mobility.core.ui;

import dagger.internal.Factory;

import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler;

import java.util.Set;

import javax.inject.Provider;

public final class ExceptionHandlingUiComponent_Factory implements Factory<ExceptionHandlingUiComponent> {
  private final Provider<Set<ExceptionUiHandler>> handlersProvider;

  public ExceptionHandlingUiComponent_Factory(Provider<Set<ExceptionUiHandler>> handlersProvider) {
    this.handlersProvider = handlersProvider;
  }

  @Override
  public ExceptionHandlingUiComponent get() {
    // The provider itself is handed over, not handlersProvider.get(), so the handler set is
    // resolved only when the component asks for it, and it may be resolved again on each request.
    return newInstance(handlersProvider);
  }

  public static ExceptionHandlingUiComponent_Factory create(
      Provider<Set<ExceptionUiHandler>> handlersProvider) {
    return new ExceptionHandlingUiComponent_Factory(handlersProvider);
  }

  public static ExceptionHandlingUiComponent newInstance(
      Provider<Set<ExceptionUiHandler>> handlers) {
    return new ExceptionHandlingUiComponent(handlers);
  }
}
