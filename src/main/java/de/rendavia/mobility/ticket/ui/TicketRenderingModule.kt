/*
 * Dagger module that adds ticket view model factories to the shared view model factory map.
 */
package de.rendavia.mobility.ticket.ui

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

import de.rendavia.mobility.core.ViewModelKey
import de.rendavia.mobility.core.ui.SavedStateViewModelFactory
import de.rendavia.mobility.ticket.ui.common.TicketViewModel

@Module
@Suppress("UnnecessaryAbstractClass", "Detekt.EmptyDefaultConstructor")
internal interface TicketRenderingModule {

    /**
     * Keyed by TicketViewModel's class, so a lookup for that view model finds this factory.
     */
    @Binds
    @IntoMap
    @ViewModelKey(TicketViewModel::class)
    fun ticketViewModel(vmf: TicketViewModel.Factory): SavedStateViewModelFactory<*>
}
