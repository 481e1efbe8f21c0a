/*
 * Holds the ticket user shown on the edit screen and forwards edits to the repository.
 * `setCurrentUserId` loads a user by id and publishes the result as either `Existing` or `New`
 * through a state flow that the screen observes as LiveData. `delete` and `insertOrUpdate` run in
 * `viewModelScope`, so they are tied to this ViewModel's lifetime. After a save, `insertOrUpdate`
 * notifies its callback on the main dispatcher.
 */
package de.rendavia.mticket.fragment.ticketuser

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import de.rendavia.mticket.model.ticketuser.TicketUser
import de.rendavia.mticket.model.ticketuser.TicketUserRepository
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private typealias User = TicketUserEditViewModel.User

class TicketUserEditViewModel
@Inject
constructor(
    private val ticketUserRepository: TicketUserRepository,
    private val coDispatchers: CoDispatchers,
) : ViewModel() {
    // Starts as `New`, so observers get a value before any id is set or loaded.
    private val _currentUser: MutableStateFlow<User> = MutableStateFlow(User.New)
    val currentUser: LiveData<User> = _currentUser.asLiveData()

    fun setCurrentUserId(userId: Long) {
        viewModelScope.launch {
            val user = ticketUserRepository.get(userId)

            // When no user exists for the id, this publishes `New` instead of keeping the earlier
            // user.
            _currentUser.value = user
                ?.let(User::Existing)
                ?: User.New
        }
    }

    fun delete(user: TicketUser) {
        viewModelScope.launch {
            ticketUserRepository.delete(user)
        }
    }

    fun insertOrUpdate(user: TicketUser, callback: TicketUserEditCallback) {
        viewModelScope.launch {
            ticketUserRepository.insertOrUpdate(user)

            // The callback is reached only after `insertOrUpdate` returns without throwing, and it
            // runs on the main thread so it can touch UI.
            withContext(coDispatchers.main) {
                callback.notifyTicketUserSaved(user)
            }
        }
    }

    sealed class User {
        object New : User()

        data class Existing(
            val ticketUser: TicketUser,
        ) : User()
    }
}
