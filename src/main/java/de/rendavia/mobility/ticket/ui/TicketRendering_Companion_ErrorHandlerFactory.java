/*
 * Supplies the ExceptionUiHandler from TicketRendering's companion, checking on each call that it
 * is not null.
 */
package de.rendavia.mobility.ticket.ui;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler;

public final class TicketRendering_Companion_ErrorHandlerFactory implements Factory<ExceptionUiHandler> {
    @Override // javax.inject.Provider
    public ExceptionUiHandler get() {
        return errorHandler();
    }

    public static TicketRendering_Companion_ErrorHandlerFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static ExceptionUiHandler errorHandler() {
        return Preconditions.checkNotNullFromProvides(TicketRendering.Companion.errorHandler());
    }

    /**
     * Holder-class idiom: INSTANCE is created when create() first touches this class, and the
     * JVM's class initialisation makes it one shared, stateless factory.
     */
    private static final class InstanceHolder {
        private static final TicketRendering_Companion_ErrorHandlerFactory INSTANCE = new TicketRendering_Companion_ErrorHandlerFactory();
    }
}
