/*
 * Describes ticket headers as one required global header plus optional valid, warn, future and
 * invalid headers. The two variants, One and Two, each accept only their own header type, so a
 * configuration never mixes TicketHeaderOne with TicketHeaderTwo.
 */
package de.rendavia.mobility.ticket.api

sealed interface HeaderConfiguration {

    val global: TicketHeader
    /**
     * Both variants default these four headers to null.
     */
    val valid: TicketHeader?
    val warn: TicketHeader?
    val future: TicketHeader?
    val invalid: TicketHeader?

    data class One(
        override val global: TicketHeaderOne,
        override val valid: TicketHeaderOne? = null,
        override val warn: TicketHeaderOne? = null,
        override val future: TicketHeaderOne? = null,
        override val invalid: TicketHeaderOne? = null
    ) : HeaderConfiguration

    data class Two(
        override val global: TicketHeaderTwo,
        override val valid: TicketHeaderTwo? = null,
        override val warn: TicketHeaderTwo? = null,
        override val future: TicketHeaderTwo? = null,
        override val invalid: TicketHeaderTwo? = null
    ) : HeaderConfiguration
}
