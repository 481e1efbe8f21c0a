package com.ixvatro.efa.ticketing.vbswebticketing;

import com.ixvatro.efa.ticketing.TicketExtension;

/**
 * The web shop's ticket type of a purchasable ticket.
 */
public class VBSWebTicketExtension extends TicketExtension {

	public String ticketType;
}
