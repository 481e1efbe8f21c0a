package com.ixvatro.offline.odvSuggest;

import android.content.Context;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class searches and returns possible ODVs for a given filter text.
 */
public class IndexList
        implements Runnable{

    // Class members:
    private HashMap index=null;
    /**
     * Set by BackgroundLoader once fill() returns, even if loading failed. run() polls it.
     */
    private boolean isFullyLoaded=false;
    private String filterText = "";
    private String[] filterWords;
    private final ArrayList shownEntries; // List of entries that match the filter text
    private OdvSuggestListener listener=null;
    private final Context context;
    private final String dataDir;

    /**
     * Set by setFilterText() to end a running search and reset by run() when a search starts.
     */
    private volatile boolean shouldAbort = false;
    private final AtomicInteger pendingSearches = new AtomicInteger();

    /**
     * Shared by all searches and cleared at the start of each one.
     */
    private final HashMap<Integer, Integer> stopRating; // Contains the number of matching trigrams for every stop.

    private final String namePattern = "<1>, <2>";

    public IndexList(Context context, String dataDir, OdvSuggestListener listener) {

        shownEntries = new ArrayList();
        stopRating = new HashMap<Integer, Integer>();

        this.context = context;
        this.dataDir = dataDir;
        this.listener = listener;
    }

    public void fill() {
        // The stops and places that the matches are built from come from the same data folder.
        if (!DataManager.getInstance().isReadyForUse()) {
            try {
                DataManager.getInstance().loadData(context, dataDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Maps each trigram to the ids of the stops that contain it.
        this.index = this.loadNgramFile(this.index, dataDir+"index.efaoffline");

        if (index != null)
            System.out.println("Loaded "+index.size()+" entries in the index list.");
    }

    /**
     * This method creates a new Thread and fills the list.
     * This method should be used instead of fill() to speed up the app.
     */
    public void fillInBackground() {
        isFullyLoaded = false;
        new Thread(new BackgroundLoader()).start();
    }

    /**
     * Creates the {@link IndexList} in a background thread.
     */
    private class BackgroundLoader implements Runnable {
        public void run() {
            fill();
            // Set only after fill() returns, so run() never searches a half-filled index.
            isFullyLoaded = true;
        }
    }

    public String getFilterText() {return filterText;}

    public Object getListEntryData(int index) {
        // Returns null when the list is empty or the index is past its end.
        if (shownEntries.size() > 0) {
            if (index < shownEntries.size())
                return (Odv)shownEntries.get(index);
        }

        // Return null else:
        return null;
    }

    /**
     * Returns the stops with the highest rating in the stopRating map, plus those with
     * the second highest rating if there are only few of them.
     */
    private ArrayList<Integer> getSorted(HashMap<Integer, Integer> stopRating) {
        // A single pass keeps two groups: stops with the highest rating and stops with the second
        // highest. For example, {A:3, B:1, C:3, D:2} in that iteration order ends with max {A, C}
        // and second {D}, and returns [A, C, D]. Order within a group follows the HashMap
        // iteration order.
        ArrayList<Integer> stopsWithMostRating;
        ArrayList<Integer> stopsWithMaxRating;
        Integer stopID;
        Integer stopRatingCount;
        Object[] keys;
        int i;
        int maxRating;
        int secondRating;

        stopsWithMostRating = new ArrayList<Integer>();
        stopsWithMaxRating = new ArrayList<Integer>();
        maxRating = 0;
        secondRating = 0;
        keys = stopRating.keySet().toArray();

        for (i = 0; i < keys.length; i++) {
            stopID = (Integer)keys[i];
            stopRatingCount = stopRating.get(stopID);

            // A new maximum demotes the old top group to second place and drops the old second
            // group.
            if (stopRatingCount.intValue() > maxRating) {
                // The former best stops become the second best ones:
                stopsWithMostRating = stopsWithMaxRating;
                stopsWithMaxRating = new ArrayList<Integer>();
                secondRating = maxRating;
                maxRating = stopRatingCount.intValue();
                stopsWithMaxRating.add(stopID);
            }
            else if (stopRatingCount.intValue() == maxRating) {
                stopsWithMaxRating.add(stopID);
            }
            else if (stopRatingCount.intValue() > secondRating) {
                stopsWithMostRating.clear();
                secondRating = stopRatingCount.intValue();
                stopsWithMostRating.add(stopID);
            }
            else if (stopRatingCount.intValue() == secondRating) {
                stopsWithMostRating.add(stopID);
            }
        }

        // If we have too less matches, insert stops with "second best" matched trigrams.
        if (stopsWithMaxRating.size() < 5 && stopsWithMostRating.size() < 20) {
            // The second group is added only when there are fewer than 5 top stops and fewer than
            // 20 second ones. For example, 3 top and 25 second stops return just the 3.
            stopsWithMaxRating.addAll(stopsWithMostRating);
        }

        return stopsWithMaxRating;
    }

    /**
     * Loads an n-gram dictionary into memory. If a HashMap is already given, this will be extended.
     */
    private HashMap<String, ArrayList<Integer>> loadNgramFile(
            HashMap<String, ArrayList<Integer>> map, String fileName) {
        // File layout, little-endian: a DWORD entry count, then per entry a 1-byte length, the
        // n-gram bytes in DATA_ENCODING, a WORD position count and that many DWORD stop ids. The
        // file is parsed through a 50000-byte window that is refilled when an entry runs past its
        // end.
        byte[] buffer;
        int p = 0;
        // Marks the end of the last fully parsed entry, which is where parsing resumes after a
        // refill.
        int positionsStartPos = p;
        int numEntries;
        int nGramLength;
        String wordsEncoding = DataManager.DATA_ENCODING;
        String nGram;
        ArrayList<Integer> positions;
        int numPositions;

        buffer = new byte[50000];
        InputStream in = null;

        try {
            in = context.getAssets().open(fileName);

            in.read(buffer, 0, 50000);
            numEntries = (int)DataConverter.getInstance().getDWORD(buffer, 0);
            p = 4;

            if (map == null) {
                // A load factor of 100 keeps the map from rehashing while it is filled.
                map = new HashMap<String, ArrayList<Integer>>(numEntries, 100);
            }

            while (true) {
                try {
                    nGramLength = buffer[p];
                    p++;
                    nGram = new String(buffer, p, nGramLength, wordsEncoding);
                    p += nGramLength;

                    // We have the name of the item. Now we try to load all position of this n-Gram:
                    positions = new ArrayList<Integer>();
                    numPositions = DataConverter.getInstance().getWORD(buffer, p);
                    p += 2;

                    for (int i = 0; i < numPositions; i++) {
                        int pos = (int)DataConverter.getInstance().getDWORD(buffer, p);
                        p += 4;

                        positions.add(new Integer(pos));
                    }

                    // Commit point: the resume position moves only after a whole entry has been
                    // parsed. A partly read entry is parsed again from its start after the refill.
                    positionsStartPos = p;
                    map.put(nGram, positions);
                } catch (Exception ex) {
                    // Running past the buffer end throws an index exception. This is how a partial
                    // entry is detected. If no entry completed since the last refill
                    // (positionsStartPos == 0), either the data has ended or one entry is larger
                    // than the buffer, and loading stops.
                    if (positionsStartPos == 0 && positionsStartPos != p)
                        System.out.println("We're in trouble: One of the data entries is larger than the read buffer!");

                    // Nothing more can be read into the buffer:
                    if (positionsStartPos == 0)
                        break;
                    else { // A part of the index list to read:
                        // COmpress the array and try to read additional data:
                        for (int i=positionsStartPos; i < buffer.length; i++)
                            buffer[i-positionsStartPos] = buffer[i];
                        // The unparsed tail has been moved to the front. For example, with
                        // positionsStartPos = 49990, bytes 49990..49999 move to 0..9 and up to
                        // 49990 new bytes fill positions 10..49999. End of stream stops loading.
                        int filled = 0;
                        int n;
                        while (filled < positionsStartPos && (n = in.read(buffer, buffer.length - positionsStartPos + filled, positionsStartPos - filled)) > 0)
                            filled += n;
                        if (filled == 0) {
                            break;
                        }
                        if (filled < positionsStartPos)
                            buffer = Arrays.copyOf(buffer, buffer.length - positionsStartPos + filled);

                        // Parsing resumes at the moved tail, which now begins at 0.
                        p = 0;
                        positionsStartPos = 0;
                    }
                }


            }
        }
        catch(Exception ioe) {
            // After an error, the entries read so far stay in the map and are returned.
            ioe.printStackTrace();
        }
        finally {
            if (in != null)
                try { in.close(); } catch (IOException e) {
                    // Do nothing.
                }
        }

        return map;
    }

    /**
     * Some formatting functions to fit a given text to our destination requirements.
     */
    protected String normalizeText(String input) {
        String output;

        // Uppercasing uses the default locale. Trimming happens before the replacements, so "Main
        // (North)," becomes "MAIN NORTH " with a trailing space. A single pass over "  " turns
        // three spaces into two. The empty word this leaves yields no trigrams.
        output = input.trim().toUpperCase();
        // Replace separators:
        output = output.replace(",", " ");
        output = output.replace("(", " ");
        output = output.replace(")", " ");

        // Replace double spaces:
        output = output.replace("  ", " ");

        return output;
    }

    public void releaseMemory() {
        // The index is only emptied. isFullyLoaded turns false, so later searches wait until the
        // index is filled again.
        if (index != null)
            index.clear();
        isFullyLoaded = false;
    }

    /**
     * Resets the list of entries to show to get rid of all items to show.
     */
    public void resetList() {
        this.filterText = "";
        shownEntries.clear();
    }

    /**
     * Waits first for DataManager (polling every second), then for the index (polling every 100
     * ms). Both waits end early on shouldAbort.
     */
    public synchronized void run() {
        ArrayList indexMatches;
        Odv odv;
        Integer match;
        Stop stop;

        shouldAbort = false;
        if (pendingSearches.decrementAndGet() > 0)
            return;

        // Wait for the complete basic data to be loaded:
        try {
            while (!shouldAbort && !DataManager.getInstance().isReadyForUse()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            while (!shouldAbort && !isFullyLoaded) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (shouldAbort)
                return;

            // Search for stops matching the trigrams of the filter words:
            long startTime = System.currentTimeMillis();
            indexMatches = this.searchTrifix(filterText);
            System.out.println("Found "+indexMatches.size()+" matches in "+(System.currentTimeMillis() - startTime)+"ms.");

            // With no matches the listener gets only the error. The loop below then does nothing.
            if (indexMatches.size() == 0 && listener != null)
                listener.onOdvSuggestError(filterText, "Error_NoOdvsFound");

            // Give the resulting data to the upper layer:
            for (int i = 0; i < indexMatches.size(); i++) {
                if (shouldAbort)
                    return;
                match = (Integer)indexMatches.get(i);
                stop = DataManager.getInstance().getStop(match.intValue());
                odv = new Odv();
                odv.setAsStop(stop.name, ""+stop.id);
                odv.setCoords(stop.realX, stop.realY);
                odv.setPlaceName(DataManager.getInstance().getPlace(stop.placeId).name);
                // Add the tag that prevents this item from being used in the user profile:
                odv.getTags().add("DONT_SAVE_IN_PROFILE");

                if (listener != null) {

                    listener.onOdvSuggestNewMatch(filterText, odv);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scores each stop by how many filter-word trigrams list it. A stop listed again for the same
     * or a later trigram scores again.
     */
    protected ArrayList<Integer> searchTrifix(String part) {
        String namePart;
        String triGram;
        Integer stopRatingCount;
        Integer stopID;
        ArrayList<Integer> stopsForTriFix;

        stopRating.clear();
        for (int j = 0; j < filterWords.length; j++) {
            // Add underscore for looking for prefix:
            namePart = "_" + filterWords[j];
            // The "_" prefix ties the first trigram to a word start: "MAIN" gives "_MA", "MAI" and
            // "AIN". A one-letter word gives no trigram.
            for (int i = 0; i < namePart.length() - 2; i++) {
                triGram = namePart.substring(i, i + 3);

                // Search all stops that have the current trifix:
                stopsForTriFix = (ArrayList<Integer>)index.get(triGram);
                if (stopsForTriFix != null) {
                    for (int k = 0; k < stopsForTriFix.size(); k++) {
                        // Increment the importance (that is number of matching n-Grams) of the stop:
                        stopID = stopsForTriFix.get(k);
                        stopRatingCount = stopRating.get(stopID);
                        if (stopRatingCount == null)
                            stopRatingCount = new Integer(0);
                        stopRatingCount = new Integer(stopRatingCount.intValue()+1);
                        stopRating.put(stopID, stopRatingCount);
                    }
                }

                // Checked after every trigram, so a newer filter text ends this search quickly.
                if (shouldAbort)
                    return null;
            }
        }

        // Return the entries with the highest item matches:
        return getSorted(stopRating);
    }

    /**
     * filterWords and filterText are set before the thread starts, because run() reads them.
     */
    public void setFilterText(String text) {
        Thread searchThread;

        // The actual filtered list will be computed in the thread:
        text = normalizeText(text);
        // Split the search words into an array of strings:
        this.filterWords = text.split(" ");
        shownEntries.clear();
        // Tells a search that is still running to stop. The new thread resets the flag when it
        // starts.
        if (text.length() >= 2)
            pendingSearches.incrementAndGet();
        shouldAbort = true;

        this.filterText = text;
        System.out.println("[IndexList] Searching with filter text '"+filterText+"'.");

        // Texts shorter than 2 characters only clear the list and start no search.
        if (text.length() >= 2) {
            searchThread = new Thread(this);
            searchThread.setPriority(Thread.MIN_PRIORITY);
            searchThread.start();
        }
    }
}
