/*
 * Describes a named product option with a list of allowed values and a type mapped from a text
 * code. Equality and hash use the name only.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class MentzTicketingCustomOption implements Serializable {

	private final String name;
	private final MentzTicketingCustomOptionType type;
	private final List<String> values;

	@Override
	public boolean equals(Object obj) {
		// Type and values are ignored, so options that share a name count as the same map key.
		if (obj != null && obj instanceof MentzTicketingCustomOption) return (name.equals(((MentzTicketingCustomOption)obj).name));
		return false;
	}

	@Override
	public int hashCode() {
		return 13 * 37 + name.hashCode();
	}

	public MentzTicketingCustomOption(String name, String type, List<String> values) {
		this.name = name;
		// The list is a read-only view; a null list throws NullPointerException.
		this.values = Collections.unmodifiableList(values);
		// A null type code throws NullPointerException in the string switch. Any unknown code,
		// such as the "default" passed by fromJson, falls back to FREETEXT.
		switch (type) {
			case "drop_down":
				this.type = MentzTicketingCustomOptionType.SINGLE_SELECT;
				break;
			case "field":
				this.type = MentzTicketingCustomOptionType.FREETEXT;
				break;
			case "date_time":
				this.type = MentzTicketingCustomOptionType.DATETIME;
				break;
			default:
				this.type = MentzTicketingCustomOptionType.FREETEXT;
				break;
		}
	}

	public List<String> getValues() {
		return values;
	}

	public MentzTicketingCustomOptionType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

}
