/*
 * Carries credit amounts keyed by string. It reuses the purchased-ticket type through its
 * protected empty constructor, so every inherited ticket field is null or zero.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.util.Collections;
import java.util.Map;

public class MentzTicketingCurrentBalance extends MentzTicketingPurchasedTicket {

	private final Map<String, Integer> userCredit;

	public MentzTicketingCurrentBalance(Map<String, Integer> userCredit) {
		super();
		this.userCredit = Collections.unmodifiableMap(userCredit);
	}

	@Override
	public String toJson() {
		// Returns an empty string in place of the inherited JSON, so the credit map does not
		// appear in toJson output.
		return "";
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("MentzTicketingCurrentBalance(");
		// Each entry is written as key,value; for example, {A=3} prints as
		// MentzTicketingCurrentBalance(A,3;).
		for (Map.Entry<String, Integer> entry: getUserCredit().entrySet()) str.append(entry.getKey()+","+entry.getValue()+";");
		return str.append(")").toString();
	}

	public Map<String, Integer> getUserCredit() {
		return userCredit;
	}

}
