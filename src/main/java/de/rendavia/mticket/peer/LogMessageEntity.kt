package de.rendavia.mticket.peer

/**
 * A stored log message: its code and text for deletion, and the whole message as JSON.
 */
data class LogMessageEntity(
    val id: Long,
    val messageCode: String?,
    val message: String?,
    val json: String,
) {
    companion object {
        const val TABLE_NAME = "log_message"
    }
}
