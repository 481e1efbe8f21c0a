package de.rendavia.mticket.common;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static boolean isListEmpty(final Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * The list itself, or an empty list for null.
     */
    public static <T> List<T> safe(final List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    @SafeVarargs
    public static <T> List<T> list(final T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Splits the list into consecutive parts of at most the given size.
     */
    public static <T> List<List<T>> chopList(final List<T> list, final int size) {
        final List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }

    /**
     * True when there is no block, or no block holds a field.
     */
    public static boolean isLayoutBlockListEmpty(final List<BaseLayoutBlock> blocks) {
        if (blocks != null) {
            for (BaseLayoutBlock block : blocks) {
                if (block != null && !isListEmpty(block.getFields())) {
                    return false;
                }
            }
        }
        return true;
    }
}
