/*
 * Dagger module that binds the ticket UI's implementations to their API interfaces.
 */
package de.rendavia.mobility.ticket.ui

import dagger.Binds
import dagger.Module

import de.rendavia.mobility.ticket.api.ShowTicketUseCase
import de.rendavia.mobility.ticket.api.TicketIntentProvider

@Module
internal abstract class ShowTicketUseCaseModule {

    /**
     * With these bindings, consumers inject the interface while Dagger builds the Inject-annotated
     * implementation.
     */
    @Binds
    internal abstract fun showTicketUseCase(useCase: ShowTicketUseCaseImpl): ShowTicketUseCase

    @Binds
    internal abstract fun ticketIntentProvider(impl: TicketIntentProviderImpl): TicketIntentProvider
}
