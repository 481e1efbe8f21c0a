package de.rendavia.mticket.session

import de.rendavia.mticket.peer.storage.StorageRepository
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.withContext

/**
 * What follows a login: the customer's storages are fetched from the server.
 */
class LoginHelper @Inject constructor(
    private val storageRepository: StorageRepository,
    private val coDispatchers: CoDispatchers,
) {
    suspend fun executeLogin() = withContext(coDispatchers.io) {
        runCatching { storageRepository.syncStorage() }
    }
}
