package com.ixvatro.offline.odvSuggest.filter;

/**
 * Rates a candidate text against the filter text: 1 matches, 0 matches partly, -1 doesn't match.
 */
public interface IFilter {

	int matchesFilter(String s);

	void setFilterText(String s);
}
