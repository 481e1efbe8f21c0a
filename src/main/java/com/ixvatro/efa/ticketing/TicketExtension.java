package com.ixvatro.efa.ticketing;

public abstract class TicketExtension {
}
