/*
 * Exposes a TicketIntentProvider obtained from a TicketRenderingComponent: get() fetches the
 * component from its provider on every call and hands it to TicketRendering's companion, so each
 * call may yield a different intent provider depending on what those return.
 */
package de.rendavia.mobility.ticket.ui;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.rendavia.mobility.ticket.api.TicketIntentProvider;

import javax.inject.Provider;

public final class TicketRendering_Companion_TicketIntentProvider$ticket_ui_releaseFactory implements Factory<TicketIntentProvider> {
    private final Provider<TicketRenderingComponent> ticketRenderingComponentProvider;

    public TicketRendering_Companion_TicketIntentProvider$ticket_ui_releaseFactory(Provider<TicketRenderingComponent> ticketRenderingComponentProvider) {
        this.ticketRenderingComponentProvider = ticketRenderingComponentProvider;
    }

    @Override // javax.inject.Provider
    public TicketIntentProvider get() {
        return ticketIntentProvider$ticket_ui_release(this.ticketRenderingComponentProvider.get());
    }

    public static TicketRendering_Companion_TicketIntentProvider$ticket_ui_releaseFactory create(Provider<TicketRenderingComponent> ticketRenderingComponentProvider) {
        return new TicketRendering_Companion_TicketIntentProvider$ticket_ui_releaseFactory(ticketRenderingComponentProvider);
    }

    /**
     * Static form for callers already holding a component; a null from the companion method raises
     * NullPointerException through checkNotNullFromProvides instead of being passed on.
     */
    public static TicketIntentProvider ticketIntentProvider$ticket_ui_release(TicketRenderingComponent ticketRenderingComponent) {
        return Preconditions.checkNotNullFromProvides(TicketRendering.Companion.ticketIntentProvider$ticket_ui_release(ticketRenderingComponent));
    }
}
