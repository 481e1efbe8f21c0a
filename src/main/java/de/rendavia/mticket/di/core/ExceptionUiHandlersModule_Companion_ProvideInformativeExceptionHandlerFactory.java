package de.rendavia.mticket.di.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler;
import javax.inject.Provider;

/**
 * Dagger factory of ExceptionUiHandlersModule.provideInformativeExceptionHandler, written as dagger-compiler writes it.
 */
public final class ExceptionUiHandlersModule_Companion_ProvideInformativeExceptionHandlerFactory implements Factory<ExceptionUiHandler> {
  private final Provider<Context> contextProvider;

  public ExceptionUiHandlersModule_Companion_ProvideInformativeExceptionHandlerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ExceptionUiHandler get() {
    return provideInformativeExceptionHandler(contextProvider.get());
  }

  public static ExceptionUiHandlersModule_Companion_ProvideInformativeExceptionHandlerFactory create(Provider<Context> contextProvider) {
    return new ExceptionUiHandlersModule_Companion_ProvideInformativeExceptionHandlerFactory(contextProvider);
  }

  public static ExceptionUiHandler provideInformativeExceptionHandler(Context context) {
    return Preconditions.checkNotNullFromProvides(ExceptionUiHandlersModule.Companion.provideInformativeExceptionHandler(context));
  }
}
