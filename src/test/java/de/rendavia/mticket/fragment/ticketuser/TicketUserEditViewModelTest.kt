package de.rendavia.mticket.fragment.ticketuser

import android.os.Looper
import de.rendavia.mticket.model.ticketuser.TicketUser
import de.rendavia.mticket.model.ticketuser.TicketUserRepository
import de.rendavia.mticket.utils.CoDispatchersImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TicketUserEditViewModelTest {

    /** Ticket users in memory; a new user gets the next id when stored. */
    private class InMemoryTicketUsers : TicketUserRepository {
        val users = MutableStateFlow<Map<Long, TicketUser>>(emptyMap())
        private var nextId = 100L

        override suspend fun get(id: Long): TicketUser? = users.value[id]

        override fun getAllAsFlow(): Flow<List<TicketUser>> = MutableStateFlow(users.value.values.toList())

        override suspend fun insertOrUpdate(user: TicketUser) {
            if (user.id <= 0) {
                user.id = nextId++
            }
            users.value = users.value + (user.id to user)
        }

        override suspend fun delete(user: TicketUser) {
            users.value = users.value - user.id
        }
    }

    private val repository = InMemoryTicketUsers()
    private val viewModel = TicketUserEditViewModel(repository, CoDispatchersImpl())

    @Test
    fun savedTicketUserIsStoredBeforeTheEditScreenIsTold() {
        val user = TicketUser(0L, mapOf("first_name" to "Erika", "last_name" to "Mustermann"))
        var notified: TicketUser? = null
        var storedWhenNotified = false

        viewModel.insertOrUpdate(user) {
            notified = it
            storedWhenNotified = repository.users.value[it.id] === it
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(user, notified)
        assertTrue(storedWhenNotified)
    }

    @Test
    fun userIdOfAStoredUserEditsIt_unknownIdCreatesANewOne() {
        val stored = TicketUser(7L, mapOf("first_name" to "Max"))
        repository.users.value = mapOf(7L to stored)
        val states = mutableListOf<TicketUserEditViewModel.User>()
        viewModel.currentUser.observeForever { states.add(it) }

        viewModel.setCurrentUserId(7L)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TicketUserEditViewModel.User.Existing(stored), states.last())

        viewModel.setCurrentUserId(8L)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TicketUserEditViewModel.User.New, states.last())
    }
}
