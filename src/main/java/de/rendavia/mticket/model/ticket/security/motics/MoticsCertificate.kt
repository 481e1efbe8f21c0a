package de.rendavia.mticket.model.ticket.security.motics

/**
 * The certificate of a ticket security provider. The providers in this library hold none
 * (MoticsAccessor.getCertificate answers null), so it carries no members.
 */
class MoticsCertificate
