package com.ixvatro.efa.ticketing.mvgvendingmachine;

import com.ixvatro.efa.ticketing.TicketExtension;

/**
 * The vending-machine code of a ticket: the id of its "ticket_<uid>" drawable, 0 when there is
 * none.
 */
public class MVGQRCodeTicketExtension extends TicketExtension {

	private int drawableId;

	public int getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(int drawableId) {
		this.drawableId = drawableId;
	}
}
