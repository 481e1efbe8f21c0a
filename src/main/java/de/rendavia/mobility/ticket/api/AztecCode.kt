package de.rendavia.mobility.ticket.api

/**
 * The barcode of a ticket: either the raw content that is rendered (and may be secured) on the
 * device, or a finished image of the code.
 */
sealed class AztecCode {
    class Raw(val byteArray: ByteArray) : AztecCode()

    class Image(val byteArray: ByteArray) : AztecCode()
}
