/*
 * Offers the numbers from min to max as a single-choice list, preselects the current value and
 * stores the chosen number as a string. The bounds are read from the field's content JSON each
 * time the dialog is built, so changed content takes effect the next time the dialog opens. The
 * request gets the value as a JSON number.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.view.LayoutFieldManager;

/**
 * A number of tickets or persons, chosen in a dialog between the field's "min" and "max" (1 and
 * 10 when the content has none).
 */
public class ViewTypeDialogQuantity extends ViewTypeDialog {

    private static final int DEFAULT_MIN = 1;
    private static final int DEFAULT_MAX = 10;

    public ViewTypeDialogQuantity(LayoutFieldManager fieldView) {
        super(fieldView);
    }

    private int getContentInt(String key, int defaultValue) {
        // A missing key, or a value that is not a primitive (an object, an array or JSON null),
        // falls back to the default.
        final JsonElement element = getModel().getContentJson().get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
    }

    /**
     * The label stands under the chosen quantity (ViewType sets the description after onCreateView).
     */
    @Override
    protected String getDescription() {
        return getModel().getLabel();
    }

    @Override
    public Dialog createDialog() {
        final int min = getContentInt("min", DEFAULT_MIN);
        // Raising max to at least min keeps the list from being empty; for example, min 5 and max
        // 3 give the single item "5".
        final int max = Math.max(min, getContentInt("max", DEFAULT_MAX));
        final String[] items = new String[max - min + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(min + i);
        }
        int selected = 0;
        try {
            // The value becomes an index that is clamped into the list. With min 2, max 5 and
            // value "7", the index 7 - 2 = 5 is cut to 3, which preselects "5".
            selected = Math.max(0, Math.min(items.length - 1, Integer.parseInt(getValue()) - min));
        } catch (NumberFormatException e) {
            // no value yet: the minimum is preselected
        }
        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext())
                .setTitle(getModel().getLabel())
                .setSingleChoiceItems(items, selected, (dialog, which) -> {
                    // Choosing an item closes the dialog at once, so no confirm button is needed.
                    dialog.dismiss();
                    setValue(items[which]);
                });
        return builder.create();
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        final String value = getValue();
        // A null or empty value sends nothing; otherwise, the string is sent as an integer, so "3"
        // becomes the number 3.
        if (value != null && !value.isEmpty()) {
            addJsonElementToRequestBlock(json, new com.google.gson.JsonPrimitive(Integer.parseInt(value)));
        }
    }
}
