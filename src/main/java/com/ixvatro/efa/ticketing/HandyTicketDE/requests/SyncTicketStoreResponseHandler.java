/*
 * Reads a ticket-store sync response as SAX events and builds one Ticket, with a new
 * HandyTicketDETicketExtension, for each berechtigung element. Each new ticket goes straight into
 * the confirmationPendingTickets list passed to the constructor. From then on, every start, text
 * and end event is also forwarded to a PurchaseTicketResponseHandler bound to that ticket. This
 * handler fills the listed fields itself and records the server's systemDate, which getServerTime
 * returns after parsing.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SyncTicketStoreResponseHandler extends HandyTicketDEDefaultHandler
{
	List<Ticket> confirmationPendingTickets = null;
	List<Ticket> invalidTickets = null;
	Ticket currentTicket = null;
	HandyTicketDETicketExtension currentExtension = null;
	/**
	 * Delegate for the ticket currently being read. It is replaced at each berechtigung, so
	 * earlier tickets stop receiving events.
	 */
	PurchaseTicketResponseHandler handler = null;
	/**
	 * Stays null if no systemDate arrives or it fails to parse.
	 */
	Date serverTime = null;

	public SyncTicketStoreResponseHandler(List<Ticket> confirmationPendingTickets, List<Ticket> invalidTickets)
	{
		this.confirmationPendingTickets = confirmationPendingTickets;
		this.invalidTickets = invalidTickets;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// The base handler runs before the delegate so its collected text is current for both.
		super.characters(ch, start, length);
		
		if (handler != null)
			handler.characters(ch, start, length);
	}


	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if (handler != null)
			handler.endElement(uri, localName, qName);

		if (localName.equals("systemDate"))
		{
			try {
				// On a ParseException the stack trace is printed and serverTime keeps its earlier
				// value.
				serverTime = DateTimeHelper.getDateFromISO8601String(getCurrentValue());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// These fields assume a berechtigung has already been opened, since currentTicket is null
		// until then.
		if (localName.equals("pv"))
			currentTicket.setOrgId(getCurrentValue());
		else if (localName.equals("primaerKvp"))
			currentTicket.setTrafficNetworkId(getCurrentValue());
		else if (localName.equals("sekundaerKvp"))
			currentTicket.setSecondaryTrafficNetworkId(getCurrentValue());
		else if (localName.equals("gebietsGueltigkeit"))
			currentTicket.setTariffArea(getCurrentValue());
		else if (localName.equals("zeitGueltigkeit"))
			currentTicket.setName(getCurrentValue());
		else if (localName.equals("nutzerTyp"))
			currentTicket.setOwnerType(getCurrentValue());
		else if (localName.equals("formattedPreis"))
		{
			// The text is an amount and a currency joined by one space, in either order. The part
			// containing "." or ",", or a first part of digits only, is taken as the amount. For example, "2,50 EUR" and "EUR 2,50"
			// both give fare 2.5 and currency "EUR". Any other number of parts leaves fare and
			// currency unset.
			String[] parts = getCurrentValue().split(" ");

			if (parts.length == 2)
			{
				String firstPart = parts[0];
				String secondPart = parts[1];
				float amount;

				if (firstPart.contains(".") || firstPart.contains(",") || firstPart.matches("\\d+"))
				{
					amount = Float.parseFloat(firstPart.replace(",", "."));
					currentTicket.setFare(amount);
					currentTicket.setCurrencyCode(secondPart.trim());
				}
				else
				{
					amount = Float.parseFloat(secondPart.replace(",", "."));
					currentTicket.setFare(amount);
					currentTicket.setCurrencyCode(firstPart.trim());
				}
			}
		}
	}

	public Date getServerTime() {
		return serverTime;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes xmlAttributes) throws SAXException
	{
		super.startElement(uri, localName, qName, xmlAttributes);

		// Events are forwarded before a new delegate is created, so a new delegate never sees its
		// own berechtigung start tag; the previous delegate, if any, does.
		if (handler != null)
			handler.startElement(uri, localName, qName, xmlAttributes);

		if (localName.equals("berechtigung"))
		{
			currentExtension = new HandyTicketDETicketExtension();
			currentTicket = new Ticket();
			currentTicket.setTicketExtension(currentExtension);

			confirmationPendingTickets.add(currentTicket);

			handler = new PurchaseTicketResponseHandler(currentTicket, currentExtension);
		}
		else if (localName.equals("ungueltig"))
		{
		}
	}
}
