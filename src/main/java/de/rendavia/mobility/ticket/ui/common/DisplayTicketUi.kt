/*
 * Sealed marker type for prepared ticket display data; NativeTicketUi implements it.
 */
package de.rendavia.mobility.ticket.ui.common

internal sealed interface DisplayTicketUi
