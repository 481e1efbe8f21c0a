package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;

/**
 * Categories compare and hash by name alone; the description is ignored.
 */
public class MentzTicketingProductCategory implements Serializable {

	private final String name;
	private final String description;

	public MentzTicketingProductCategory(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof MentzTicketingProductCategory)) return false;
		MentzTicketingProductCategory optionRetVal = (MentzTicketingProductCategory)obj;
		return (this.getName().equals(optionRetVal.getName()));
	}

	@Override
	public int hashCode() {
		// Example: a name hash of 1 gives 1*13+13 = 26. A null name throws here and in equals.
		return this.getName().hashCode() * 13 + 13;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
