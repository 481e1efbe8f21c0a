/*
 * Builds ShowTicketUseCaseImpl instances for Dagger: get() pulls a TicketIntentProvider from the
 * supplied provider on every call and passes it to newInstance, so each result is a new use case
 * over whatever that provider returns at that moment.
 */
package de.rendavia.mobility.ticket.ui;

import dagger.internal.Factory;

import de.rendavia.mobility.ticket.api.TicketIntentProvider;

import javax.inject.Provider;

public final class ShowTicketUseCaseImpl_Factory implements Factory<ShowTicketUseCaseImpl> {
    private final Provider<TicketIntentProvider> ticketIntentProvider;

    public ShowTicketUseCaseImpl_Factory(Provider<TicketIntentProvider> ticketIntentProvider) {
        this.ticketIntentProvider = ticketIntentProvider;
    }

    @Override // javax.inject.Provider
    public ShowTicketUseCaseImpl get() {
        return newInstance(this.ticketIntentProvider.get());
    }

    public static ShowTicketUseCaseImpl_Factory create(Provider<TicketIntentProvider> ticketIntentProvider) {
        return new ShowTicketUseCaseImpl_Factory(ticketIntentProvider);
    }

    /**
     * Usable without a provider, for example when the caller already holds a TicketIntentProvider.
     */
    public static ShowTicketUseCaseImpl newInstance(TicketIntentProvider ticketIntentProvider) {
        return new ShowTicketUseCaseImpl(ticketIntentProvider);
    }
}
