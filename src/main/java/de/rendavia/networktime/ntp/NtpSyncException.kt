package de.rendavia.networktime.ntp

import kotlin.Pair

/**
 * Thrown when it was not possible to synchronize the time with one of the NTP servers.
 *
 * @property exceptions contains the exception of every failed NTP request.
 */
public class NtpSyncException(val exceptions: List<Pair<String, Throwable>>) : Throwable() {

    /**
     * Rebuilt on each read, with one line per pair showing its string and exception. An empty list
     * gives only the heading line.
     */
    override val message: String
        get() {
            val sb = StringBuilder()
            sb.append("NTP sync failed!").appendLine()
            exceptions.forEach {
                sb.append("Request to ${it.first}: ${it.second}").appendLine()
            }
            return sb.toString()
        }
}
