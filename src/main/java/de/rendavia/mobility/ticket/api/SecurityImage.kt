package de.rendavia.mobility.ticket.api

/**
 * An encoded image shown in the ticket as a visual security feature.
 */
class SecurityImage(val byteArray: ByteArray)
