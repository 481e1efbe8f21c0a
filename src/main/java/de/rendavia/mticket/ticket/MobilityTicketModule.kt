/*
 * Wires the ticket screens into the Dagger graph. The companion supplies the shop's time zone,
 * builds the ticket rendering component from the context, network time, that zone, the ticket use
 * cases and the security-provider multiplexer, and exposes the component's show-ticket use case.
 */
package de.rendavia.mticket.ticket

import android.content.Context
import dagger.Module
import dagger.Provides
import de.rendavia.mobility.ticket.api.ShowTicketUseCase
import de.rendavia.mobility.ticket.ui.TicketRendering
import de.rendavia.mobility.ticket.ui.TicketRenderingComponent
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.networktime.TimeProvider
import java.time.ZoneId

@Module
interface MobilityTicketModule {

    companion object {
        /** The time zone of the shop: the active backend's. */
        @Provides
        fun zoneId(): ZoneId = BackendManager.getActiveBackend().timeZone.toZoneId()

        /**
         * The ticket screens, fed by the shop's stored tickets and its ticket security providers.
         */
        @Provides
        fun createTicketRenderingComponent(
            context: Context,
            timeProvider: TimeProvider,
            zoneId: ZoneId,
            ticketUseCases: MobileShopTicketUseCases,
            getSecuredTicketUseCase: MultiplexGetTicketSecurityProviderUseCase,
        ): TicketRenderingComponent =
            TicketRendering.createTicketRenderingComponent(context, timeProvider, zoneId, ticketUseCases, getSecuredTicketUseCase)

        /**
         * Pulls the use case out of the component, so code that only shows tickets can inject
         * ShowTicketUseCase without holding the whole component.
         */
        @Provides
        fun showTicketUseCase(ticketRenderingComponent: TicketRenderingComponent): ShowTicketUseCase =
            ticketRenderingComponent.showTicketUseCase
    }
}
