package de.rendavia.mticket.peer.invocation

/**
 * A logged call of the library's API: when, which kind, the method with its arguments, and its
 * result or exception.
 */
data class InvocationEventEntity(
    val time: Long,
    val kind: Int,
    val method: String,
    val args: String,
    val result: String,
    val exception: String?,
)
