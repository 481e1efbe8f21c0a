package de.rendavia.mticket.common

import de.rendavia.mticket.model.log.LogMessage

/**
 * The log messages waiting to be sent by the log worker.
 */
interface LogMessageRepository {

    suspend fun insert(logMessage: LogMessage)

    suspend fun getAll(): List<LogMessage>

    suspend fun deleteLogMessage(message: String?, messageCode: String?)
}
