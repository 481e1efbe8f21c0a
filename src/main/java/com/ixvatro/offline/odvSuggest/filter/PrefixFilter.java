/*
 * Matches when the lowercased input begins with the filter text as set, returning 1, otherwise -1.
 */
package com.ixvatro.offline.odvSuggest.filter;

public class PrefixFilter implements IFilter {
    private String filter;

    @Override
    public int matchesFilter(String s) {
        if (s.toLowerCase().startsWith(filter))
            return 1;
        else {
            return -1;
        }
    }

    @Override
    public void setFilterText(String s) {
        filter = s;
    }
}
