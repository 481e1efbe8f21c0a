/*
 * Bundles one configurable option with the custom options it concerns and a string-to-string map
 * of values. All three are fixed at construction and exposed read-only. Parent products keep these
 * keyed by configurable option.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MentzTicketingDescriptor {

	private final MentzTicketingConfigurableOption concernedConfigurableOption;
	private final List<MentzTicketingCustomOption> concernedCustomOptions;
	private final Map<String, String> values;

	public MentzTicketingDescriptor(MentzTicketingConfigurableOption concernedConfigurableOption, List<MentzTicketingCustomOption> concernedCustomOptions, Map<String, String> values) {
		this.concernedConfigurableOption = concernedConfigurableOption;
		// A null list or map here throws NullPointerException, while a null configurable option is
		// stored as given.
		this.concernedCustomOptions = Collections.unmodifiableList(concernedCustomOptions);
		this.values = Collections.unmodifiableMap(values);
	}

	public MentzTicketingConfigurableOption getConcernedConfigurableOption() {
		return concernedConfigurableOption;
	}

	public List<MentzTicketingCustomOption> getConcernedCustomOptions() {
		return concernedCustomOptions;
	}

	public Map<String, String> getValues() {
		return values;
	}

}
