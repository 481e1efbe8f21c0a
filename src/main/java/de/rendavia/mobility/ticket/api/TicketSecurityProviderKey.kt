/*
 * Sealed choice of security provider; only MobilePlus carries data, an integer orgId.
 */
package de.rendavia.mobility.ticket.api

sealed class TicketSecurityProviderKey {
    data class MobilePlus(val orgId: Int) : TicketSecurityProviderKey()
    object XiXo : TicketSecurityProviderKey()
    object Nop : TicketSecurityProviderKey()
}
