package com.ixvatro.efa.ticketing.mvgvendingmachine;

public class MVGQRCodeTicketExtension {
}
