package com.ixvatro.efa.ticketing;

public interface AdditionalTicketOptionCallback {
}
