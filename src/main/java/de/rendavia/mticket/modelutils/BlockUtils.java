package de.rendavia.mticket.modelutils;

import de.rendavia.mticket.model.content.ChangeableIf;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters layout blocks by whether their fields can be changed by the user: a field is
 * changeable unless its "changeableif" says never.
 */
public final class BlockUtils {

    private static final String VISIBLE_NEVER = "never";

    private BlockUtils() {
    }

    private static boolean isChangeable(final BaseLayoutField field) {
        return !ChangeableIf.TYPE_NEVER.equals(field.getChangeableType());
    }

    /**
     * Copies of the blocks holding only their changeable fields; with removeEmptyBlocks, blocks
     * left without a field are dropped.
     */
    public static List<BaseLayoutBlock> getChangeableFieldsOnly(final List<BaseLayoutBlock> blocks, final boolean removeEmptyBlocks) {
        final List<BaseLayoutBlock> result = new ArrayList<>();
        if (blocks == null) {
            return result;
        }
        for (BaseLayoutBlock block : blocks) {
            final BaseLayoutBlock copy = block.copy();
            final List<BaseLayoutField> fields = new ArrayList<>();
            for (BaseLayoutField field : copy.getFields()) {
                if (isChangeable(field)) {
                    fields.add(field);
                }
            }
            copy.setFields(fields);
            if (!removeEmptyBlocks || !fields.isEmpty()) {
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * Whether any block holds a changeable field.
     */
    public static boolean containsChangeableField(final List<BaseLayoutBlock> blocks, final boolean removeEmptyBlocks) {
        return !getChangeableFieldsOnly(blocks, true).isEmpty();
    }

    /**
     * Whether any block holds a field that is shown, i.e. one whose "visibleif" is not "never".
     */
    public static boolean containsVisibleFields(final List<BaseLayoutBlock> blocks) {
        if (blocks == null) {
            return false;
        }
        for (BaseLayoutBlock block : blocks) {
            for (BaseLayoutField field : block.getFields()) {
                if (!VISIBLE_NEVER.equals(field.getVisibleType())) {
                    return true;
                }
            }
        }
        return false;
    }
}
