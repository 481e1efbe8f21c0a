package com.ixvatro.efa.ticketing.eosuptradelib;

public class RendaViaLibTicketingUI {
}
