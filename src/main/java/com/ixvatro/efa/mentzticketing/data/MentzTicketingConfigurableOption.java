/*
 * Holds an immutable key, label and value triple that compares by value on all three fields, so it
 * can serve as a map key, as the parent product's descriptor map does.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;

public class MentzTicketingConfigurableOption implements Serializable {

	private final String key;
    private final String label, value;

	public MentzTicketingConfigurableOption(String key, String label, String value) {
		this.key = key;
		this.label = label;
		this.value = value;
	}


	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof MentzTicketingConfigurableOption) {
			MentzTicketingConfigurableOption optionRetVal = (MentzTicketingConfigurableOption)obj;
			// Each field matches when both sides are the same reference, which also covers both
			// being null, or when equals holds.
			return ((this.key == optionRetVal.key || (this.key != null && this.key.equals(optionRetVal.key))) &&
					(this.label == optionRetVal.label || (this.label != null && this.label.equals(optionRetVal.label))) &&
					(this.value == optionRetVal.value || (this.value != null && this.value.equals(optionRetVal.value))));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Each non-null field adds 37 times its hash to 109, and null fields add nothing. For
		// example, key "a" with null label and value gives 109+37*97 = 3698. Because the terms are
		// only summed, the same strings in swapped fields hash alike.
		int hashCode = 109;
		if (key != null) hashCode += 37 * key.hashCode();
		if (label != null) hashCode += 37 * label.hashCode();
		if (value != null) hashCode += 37 * value.hashCode();
		return hashCode;
	}


	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "MentzTicketingConfigurableOption(key=" + key + "; label=" + label + "; value=" + value + ")";
	}

}
