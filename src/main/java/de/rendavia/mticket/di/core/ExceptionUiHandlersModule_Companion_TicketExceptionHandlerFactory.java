package de.rendavia.mticket.di.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler;
import javax.inject.Provider;

/**
 * Dagger factory of ExceptionUiHandlersModule.ticketExceptionHandler, written as dagger-compiler writes it.
 */
public final class ExceptionUiHandlersModule_Companion_TicketExceptionHandlerFactory implements Factory<ExceptionUiHandler> {

  public ExceptionUiHandlersModule_Companion_TicketExceptionHandlerFactory() {
  }

  @Override
  public ExceptionUiHandler get() {
    return ticketExceptionHandler();
  }

  public static ExceptionUiHandlersModule_Companion_TicketExceptionHandlerFactory create() {
    return new ExceptionUiHandlersModule_Companion_TicketExceptionHandlerFactory();
  }

  public static ExceptionUiHandler ticketExceptionHandler() {
    return Preconditions.checkNotNullFromProvides(ExceptionUiHandlersModule.Companion.ticketExceptionHandler());
  }
}
