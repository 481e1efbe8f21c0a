/*
 * Connects the outer Dagger graph to the separate ticket rendering component. A MainScope provider
 * builds that component once from outer-graph dependencies. The ticket use case, the intent
 * provider and the navigation component are all taken from that one instance. It also adds the
 * ticket exception handler to the shared handler set.
 */
package de.rendavia.mobility.ticket.ui

import android.content.Context

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import dagger.multibindings.IntoSet

import de.rendavia.mobility.core.MainScope
import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase
import de.rendavia.mobility.ticket.api.GetTicketSecurityProviderUseCase
import de.rendavia.mobility.ticket.api.ShowTicketUseCase
import de.rendavia.mobility.ticket.api.TicketIntentProvider
import de.rendavia.mobility.ticket.api.TicketNavigationComponent
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey
import de.rendavia.mobility.ticket.api.TicketUseCases
import de.rendavia.networktime.TimeProvider

import java.time.ZoneId

@Module
public abstract class TicketRendering {

    public companion object {

        /**
         * MainScope keeps one component per outer scope, so the scoped bindings inside it are
         * shared by everything exported below.
         */
        @Provides
        @MainScope
        public fun createTicketRenderingComponent(
            context: Context,
            timeProvider: TimeProvider,
            zoneId: ZoneId,
            ticketUseCases: TicketUseCases,
            getSecuredTicketUseCase: GetSecuredTicketUseCase,
        ): TicketRenderingComponent = DaggerTicketRenderingComponent.factory()
            .create(context, timeProvider, zoneId, ticketUseCases, getSecuredTicketUseCase)

        @Provides
        internal fun showTicketUseCase(ticketRenderingComponent: TicketRenderingComponent): ShowTicketUseCase =
            ticketRenderingComponent.showTicketUseCase

        @Provides
        @JvmName("ticketIntentProvider\$ticket_ui_release")
        internal fun ticketIntentProvider(ticketRenderingComponent: TicketRenderingComponent): TicketIntentProvider =
            ticketRenderingComponent.ticketIntentProvider

        /**
         * Unscoped, so a new handler instance is created each time the set is built.
         */
        @IntoSet
        @Provides
        public fun errorHandler(): ExceptionUiHandler {
            return TicketExceptionHandler()
        }
    }

    /**
     * Registers the no-op provider in the security-provider map under the
     * TicketSecurityProviderKey.Nop class key.
     */
    @Binds
    @ClassKey(TicketSecurityProviderKey.Nop::class)
    @IntoMap
    internal abstract fun nopGetTicketSecurityProviderUseCase(nop: NopTicketSecurityProvider): GetTicketSecurityProviderUseCase

    /**
     * Binds the component itself as TicketNavigationComponent, which it extends.
     */
    @Binds
    internal abstract fun showTicketUseCase(ticketRenderingComponent: TicketRenderingComponent): TicketNavigationComponent
}
