/*
 * Dagger component that owns the ticket rendering graph and is scoped with TicketRenderingScope.
 * It combines the view model, dispatcher and ticket modules with the provisions of a
 * TicketUseCases dependency, injects TicketActivity, and is built only through its factory.
 */
package de.rendavia.mobility.ticket.ui

import android.content.Context

import dagger.BindsInstance
import dagger.Component

import de.rendavia.mobility.core.coroutines.DispatchersModule
import de.rendavia.mobility.core.ui.ViewModelFactoryModule
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase
import de.rendavia.mobility.ticket.api.TicketNavigationComponent
import de.rendavia.mobility.ticket.api.TicketUseCases
import de.rendavia.mobility.ticket.ui.common.TicketActivity
import de.rendavia.networktime.TimeProvider

import java.time.ZoneId

@TicketRenderingScope
@Component(
    dependencies = [TicketUseCases::class],
    modules = [
        TicketRenderingModule::class,
        ShowTicketUseCaseModule::class,
        ViewModelFactoryModule::class,
        DispatchersModule::class,
    ],
)
/**
 * Because it extends TicketNavigationComponent, the outer graph can expose this component as that
 * interface.
 */
abstract class TicketRenderingComponent : TicketNavigationComponent {

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("inject\$ticket_ui_release")
    internal abstract fun inject(ticketActivity: TicketActivity)

    @Component.Factory
    interface Factory {

        // Every argument except ticketUseCases becomes a bindable instance. ticketUseCases is the
        // component dependency, and its provision methods supply the graph.
        fun create(
            @BindsInstance context: Context,
            @BindsInstance timeProvider: TimeProvider,
            @BindsInstance zoneId: ZoneId,
            ticketUseCases: TicketUseCases,
            @BindsInstance getSecuredTicketUseCase: GetSecuredTicketUseCase,
        ): TicketRenderingComponent
    }
}
