package com.ixvatro.efa.mentzticketing.data;

/**
 * How the value of a custom option is entered.
 */
public enum MentzTicketingCustomOptionType {
	FREETEXT,
	SINGLE_SELECT,
	DATETIME
}
