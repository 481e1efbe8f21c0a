/*
 * Adds two exception UI handlers to a Dagger multibound set: one built from the context, one from
 * ticket rendering.
 */
package de.rendavia.mticket.di.core

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet
import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler
import de.rendavia.mobility.core.ui.InformativeExceptionHandler
import de.rendavia.mobility.ticket.ui.TicketRendering

@Module
interface ExceptionUiHandlersModule {

    companion object {
        @Provides
        @IntoSet
        fun provideInformativeExceptionHandler(context: Context): ExceptionUiHandler {
            return InformativeExceptionHandler(context)
        }
        @Provides
        @IntoSet
        fun ticketExceptionHandler(): ExceptionUiHandler {
            return TicketRendering.errorHandler()
        }
    }
}
