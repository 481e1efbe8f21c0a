package com.ixvatro.offline.data.dynamicLoading;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This hashtable will only hold a specified number of objects. If more objects
 * are added the older ones will be removed.
 * This is useful for creating a cache in RAM.
 */
public class LastAccessRestrictedHashtable<T, S> extends Hashtable<T, S> {
    /**
     * Keys in insertion order; index 0 is always the next key evicted.
     */
    private final ArrayList<T> orderedKeys = new ArrayList<T>(); // The most recently inserted keys are at the end of the list

    private int maximalNumberOfElements = Integer.MAX_VALUE;

    public LastAccessRestrictedHashtable() {

    }

    /**
     * Specifies the maximal number of elements to hold in the hashtable. If more
     * elements are added, the older ones will be removed (using their insert order).
     *
     * @param maximalElements
     */
    public LastAccessRestrictedHashtable(int maximalElements) {
        // Load factor 100 keeps the table from rehashing while the size stays capped. For example,
        // 50 elements give 60 buckets, and the table would grow only past 6000 entries.
        super(maximalElements+10, 100f);
        maximalNumberOfElements = maximalElements;
    }

    @Override
    public void clear() {
        orderedKeys.clear();
        super.clear();
    }

    /**
     * Returns the maximal number of elements to be cached.
     */
    public int getMaximalNumberOfElements() {
        return maximalNumberOfElements;
    }

    @Override
    public S put(T key, S value) {
        // Eviction runs before the insert, so the new key is never evicted itself and the size
        // stays at most maximalNumberOfElements.
        boolean existingKey = orderedKeys.remove(key);
        if (!existingKey && this.size() >= maximalNumberOfElements)
            removeExceedingEntries();
        orderedKeys.add(key);

        return super.put(key, value);
    }

    @Override
    public S remove(Object key) {
        // Keeps orderedKeys in step with the table, so eviction does not pick a key that is
        // already gone.
        orderedKeys.remove(key);
        return super.remove(key);
    }

    protected void removeExceedingEntries() {
        // Stops only once the size is strictly below the limit, which leaves room for exactly one
        // insertion.
        while(this.size() >= maximalNumberOfElements) {
            T firstKey = orderedKeys.remove(0);
            super.remove(firstKey);
        }
    }

    /**
     * Sets the number of elements up to which cache entries should be removed.
     * @param maxElements
     */
    public void setMaximalNumberOfElements(int maxElements) {
        // Afterwards the table holds at most maxElements - 1 entries.
        this.maximalNumberOfElements = maxElements;
        // Make sure we don't hold too many elements:
        removeExceedingEntries();
    }

}
