/*
 * Holds one session id for each process: the clock time in milliseconds at first access, as a
 * string.
 */
package de.rendavia.mticket.messages

object MessageSession {
    val sessionId: String = System.currentTimeMillis().toString()
}
