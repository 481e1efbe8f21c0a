/*
 * The three levels a TicketSecurityProvider reports through its securityLevel property.
 */
package de.rendavia.mticket.model.ticket.security

enum class SecurityLevel {
    SECURE, FALLBACK, UNAVAILABLE
}
