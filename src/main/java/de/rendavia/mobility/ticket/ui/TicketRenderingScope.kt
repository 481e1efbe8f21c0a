package de.rendavia.mobility.ticket.ui

import javax.inject.Scope

/**
 * One instance per [TicketRenderingComponent].
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
internal annotation class TicketRenderingScope
