/*
 * Scores a string against filter words: both sides have commas turned into spaces and are
 * uppercased, and each filter word must prefix a later input word, in order.
 */
package com.ixvatro.offline.odvSuggest.filter;

public class TolerantWordPrefixFilter implements IFilter {
    private String[] filterWords = new String[0];

    @Override
    public int matchesFilter(String s) {
        s = s.replace(",", " ")
                .replace("  ", " ")
                .toUpperCase();
        String[] words = s.split(" ");

        if (filterWords.length > words.length)
            return -1;
        // The result is -1 when the first input word lacks the first prefix, and 0 when a later
        // filter word finds no following input word.
        if (!words[0].startsWith(filterWords[0]))
            return -1;

        int wordIndex = 0;

        // Words may be skipped between matches: filter "MA ST" against "Main, Old Street" scores
        // 1.
        for (int i = 0; i < filterWords.length; i++) {
            while (wordIndex < words.length && !words[wordIndex].startsWith(filterWords[i]))
                wordIndex++;
            if (wordIndex >= words.length)
                return 0;
            wordIndex++;
        }
        return 1;
    }

    @Override
    public void setFilterText(String s) {
        s = s.replace(",", " ")
                .replace("  ", " ")
                .toUpperCase();
        filterWords = s.split(" ");

    }
}
