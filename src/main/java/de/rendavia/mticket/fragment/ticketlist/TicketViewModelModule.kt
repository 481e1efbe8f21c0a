package de.rendavia.mticket.fragment.ticketlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Module
import dagger.assisted.AssistedFactory

/**
 * The assisted factory of the ticket list's view model, which is built for one tab.
 */
@Module
interface TicketViewModelModule {

    @AssistedFactory
    interface TicketListViewModelFactory {
        fun create(tabId: TicketListTabId): TicketListViewModel
    }

    companion object {
        /**
         * A [ViewModelProvider.Factory] that builds the tab's view model with the assisted factory.
         */
        fun provideFactory(factory: TicketListViewModelFactory, tabId: TicketListTabId): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = factory.create(tabId) as T
            }
    }
}
