/*
 * Carries one stored message: its text, type, interval, optional title, actions and from/to
 * values, plus its display history of last showing, last cancellation and a never-show-again flag.
 */
package de.rendavia.mticket.messages

data class MessageEntity(
    val id: String,

    val from: Long?,

    val to: Long?,

    val type: String,

    val interval: String,

    val title: String?,

    val content: String,

    val actions: String?,

    val historyLastShownTimestamp: Long?,

    val historyLastShownSessionId: String?,

    val historyLastCancelTimestamp: Long?,

    val historyLastCancelSessionId: String?,

    val historyNeverShowAgain: Boolean,

    )
