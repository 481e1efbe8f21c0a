/*
 * Keeps a typed text field and its stored value in step in both directions. The user's edits reach
 * the stored value through the text watcher, which also clears the error and tells the layout
 * field manager. Text pushed into the view holder through setHeadlineText reaches the input, and
 * the mUpdatingView flag keeps that write from echoing back as a user edit. A click focuses the
 * input and asks for the keyboard, and the stored value is what goes into the request.
 */
package de.rendavia.mticket.view.viewtypes;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;

import eos.uptrade.ui_components.EosUiTextInput;

import java.util.Objects;

/**
 * A form field whose value is typed in.
 */
public class ViewTypeText extends ViewType {

    /**
     * Created in onCreateView; onViewClick uses it, so onCreateView must have run first.
     */
    private EosUiTextInput mInput;
    /**
     * True only while setHeadlineText writes into the input, so that afterTextChanged ignores the
     * write.
     */
    private boolean mUpdatingView;

    public ViewTypeText(LayoutFieldManager fieldView) {
        super(fieldView);
    }

    @Override
    protected EosUiViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        mInput = new EosUiTextInput(getContext());
        mInput.setHint(model.getLabel());
        mInput.setMandatory(isRequired());
        final EosUiTextInput input = mInput;
        input.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // only the result counts
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // only the result counts
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mUpdatingView) {
                    return;
                }
                final String value = s.toString();
                // Only a real change is stored: if the typed text equals the stored value, e.g.
                // "abc" replaced by "abc", no error is reset and no change is reported.
                if (!Objects.equals(value, getValue())) {
                    setCurrentValue(value);
                    resetError();
                    getLayoutFieldManager().onValueChanged();
                }
            }
        });
        return new EosUiViewHolder(input) {
            @Override
            public void setHeadlineText(CharSequence text) {
                final CharSequence current = input.getText();
                // Compares as strings, with null equal to null, and writes only on a difference,
                // so an unchanged value leaves the input's text and cursor alone; a null and an
                // empty text count as different.
                if (!Objects.equals(current != null ? current.toString() : null, text != null ? text.toString() : null)) {
                    // Without this flag the watcher would store the written text and report it as
                    // a user change.
                    mUpdatingView = true;
                    input.setText(text);
                    mUpdatingView = false;
                }
            }

            @Override
            public CharSequence getValue() {
                // Returns the input's live text, not the stored value.
                return input.getText();
            }

            @Override
            public void setDescriptionText(CharSequence text) {
                input.setHelperText(text);
            }

            @Override
            public void setErrorText(CharSequence text) {
                input.setError(text);
            }
        };
    }

    /**
     * Puts the cursor into the field and opens the keyboard.
     */
    @Override
    protected void onViewClick(EosUiViewHolder viewHolder) {
        mInput.getEditText().requestFocus();
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it; with no input method
            // service, nothing opens but the field keeps focus.
            imm.showSoftInput(mInput.getEditText(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        // Writes the stored value as it is; neither flag changes what is written.
        addPropertyToRequestBlock(json, getValue());
    }
}
