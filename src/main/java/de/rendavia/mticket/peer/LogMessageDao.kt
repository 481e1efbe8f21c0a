/*
 * Suspend calls to add, list and delete log messages by text and code.
 */
package de.rendavia.mticket.peer

interface LogMessageDao {

    suspend fun insert(messageCode: String?, message: String?, json: String)

    suspend fun getAll(): List<LogMessageEntity>

    suspend fun delete(message: String?, messageCode: String?)
}
