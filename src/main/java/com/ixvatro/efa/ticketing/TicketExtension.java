package com.ixvatro.efa.ticketing;

import java.io.Serializable;

/**
 * Backend-specific data that a ticketing backend attaches to a Ticket.
 */
public abstract class TicketExtension implements Serializable {
}
