/*
 * Keeps log messages through the DAO. Each message is stored as Gson JSON together with its code
 * and text, and getAll rebuilds each message by parsing that JSON.
 */
package de.rendavia.mticket.common

import com.google.gson.Gson
import de.rendavia.mticket.model.log.LogMessage
import de.rendavia.mticket.peer.LogMessageDao
import javax.inject.Inject

class LogMessageRepositoryImpl @Inject constructor(
    private val logMessageDao: LogMessageDao,
) : LogMessageRepository {

    private val gson = Gson()

    override suspend fun insert(logMessage: LogMessage) {
        logMessageDao.insert(logMessage.messageCode, logMessage.message, gson.toJson(logMessage))
    }

    /**
     * The JSON was written before the row had an id, so the row's id replaces whatever messageId
     * the JSON carried.
     */
    override suspend fun getAll(): List<LogMessage> = logMessageDao.getAll().map { entity ->
        gson.fromJson(entity.json, LogMessage::class.java).also { it.messageId = entity.id.toInt() }
    }

    override suspend fun deleteLogMessage(message: String?, messageCode: String?) {
        logMessageDao.delete(message, messageCode)
    }
}
