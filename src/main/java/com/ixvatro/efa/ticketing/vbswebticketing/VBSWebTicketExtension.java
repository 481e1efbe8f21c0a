package com.ixvatro.efa.ticketing.vbswebticketing;

public class VBSWebTicketExtension {
}
