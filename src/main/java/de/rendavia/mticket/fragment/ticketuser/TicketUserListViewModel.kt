/*
 * Exposes every ticket user as LiveData, converted from the repository's flow, and deletes users
 * in a coroutine. The LiveData reflects a deletion through the flow, not through the return of
 * delete.
 */
package de.rendavia.mticket.fragment.ticketuser

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import de.rendavia.mticket.model.ticketuser.TicketUser
import de.rendavia.mticket.model.ticketuser.TicketUserRepositoryImpl
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The people tickets can be bought for (ticket users).
 */
class TicketUserListViewModel @Inject constructor(
    private val ticketUserRepository: TicketUserRepositoryImpl,
) : ViewModel() {

    /**
     * asLiveData collects the flow only while the LiveData has active observers.
     */
    val ticketUsers: LiveData<List<TicketUser>> = ticketUserRepository.getAllAsFlow().asLiveData()

    fun delete(ticketUser: TicketUser) {
        // Launched in viewModelScope, so the deletion is cancelled if the view model is cleared
        // before it finishes.
        viewModelScope.launch { ticketUserRepository.delete(ticketUser) }
    }
}
