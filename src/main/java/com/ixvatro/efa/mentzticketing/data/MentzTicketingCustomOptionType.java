package com.ixvatro.efa.mentzticketing.data;

public enum MentzTicketingCustomOptionType {
}
