package de.rendavia.mticket.messages

import kotlinx.coroutines.flow.Flow

interface MessageDao {

    fun getAll(): Flow<List<MessageEntity>>

    /**
     * Inserts new messages and updates the content of known ones, keeping their history; every
     * message not in the list is deleted.
     */
    suspend fun replaceContent(messages: List<MessageEntity>)

    suspend fun updateHistory(
        id: String,
        lastShownTimestamp: Long?,
        lastShownSessionId: String?,
        lastCancelTimestamp: Long?,
        lastCancelSessionId: String?,
        neverShowAgain: Boolean,
    )

    suspend fun deleteAll()

    companion object {
        const val TABLE_NAME = "message"
    }
}
