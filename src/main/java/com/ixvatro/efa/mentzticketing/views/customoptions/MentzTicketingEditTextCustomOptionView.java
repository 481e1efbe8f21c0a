/*
 * Shows one EditText for a free-text custom option and sends its full content to the listener,
 * under the option's name, after each edit. A predefined value fills the field and disables it, so
 * the user cannot change it afterwards.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

/**
 * Free text entry. Every change is reported under the option's name; an empty text means
 * nothing is entered.
 */
public class MentzTicketingEditTextCustomOptionView extends MentzTicketingCustomOptionView {

    protected EditText editText;

    public MentzTicketingEditTextCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, customOption, listener);
    }

    @Override
    protected void init() {
        // setPredefinedValue uses this field, so init must have run before it is called.
        editText = new EditText(getContext());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without a listener, edits are shown but not reported. The whole text is sent
                // each time, so clearing the field reports an empty string.
                if (listener != null) {
                    listener.onValueChanged(customOption.getName(), s.toString());
                }
            }
        });
        this.addView(editText);
    }

    @Override
    public void setPredefinedValue(String value) {
        // setText also fires the TextWatcher, so the predefined value reaches the listener before
        // the field is disabled.
        editText.setText(value);
        editText.setEnabled(false);
    }
}
