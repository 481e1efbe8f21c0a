/*
 * Scores comma-separated input fields against space-separated filter words by position, each
 * filter word having to prefix the trimmed field at the same index.
 */
package com.ixvatro.offline.odvSuggest.filter;

public class WordPrefixFilter implements IFilter {
    private String[] filterWords = new String[0];

    @Override
    public int matchesFilter(String s) {
        String[] words = s.toUpperCase().split(",");
        int index;
        // The result is 1 when all positions match, 0 when only the first field matches, and -1
        // otherwise.
        int matchesFirst = -1;

        if (filterWords.length > words.length)
            return -1;
        if (words[0].startsWith(filterWords[0]))
            matchesFirst = 0;

        for (index = 0; index < filterWords.length; index++) {
            if (!words[index].trim().startsWith(filterWords[index]))
                return matchesFirst;
        }
        return 1;
    }

    @Override
    public void setFilterText(String s) {
        // Commas are dropped, not turned into separators, so "Main,Street" becomes one word.
        filterWords = s.trim()
                .replace(",", "")
                .toUpperCase()
                .split(" ");
    }
}
