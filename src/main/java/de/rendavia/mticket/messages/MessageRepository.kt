package de.rendavia.mticket.messages

import de.rendavia.mobileservice.messages.dto.MessageDto
import de.rendavia.mticket.model.manifest.Message
import de.rendavia.mticket.model.manifest.MessageHistory
import kotlinx.coroutines.flow.Flow

/**
 * The messages of the manifest, each with the history of how the user has seen it.
 */
interface MessageRepository {

    fun getAll(): Flow<List<Message>>

    /**
     * Stores the server's messages: new ones are added, known ones keep their history, and
     * messages the server no longer sends are deleted.
     */
    suspend fun replaceAndUpsertDto(messages: List<MessageDto>)

    suspend fun updateHistory(history: MessageHistory)

    suspend fun deleteAll()
}
