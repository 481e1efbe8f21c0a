/*
 * Lets the user pick one of an option's values from a spinner and reports each selection to the
 * listener by option name. getSpinnerArray supplies the shown texts and may be overridden, but the
 * reported value is always the raw entry at the same position. The shown list must therefore keep
 * the order and size of the option's values.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ixvatro.common.R;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

import java.util.List;

public class MentzTicketingSingleSelectCustomOptionView extends MentzTicketingCustomOptionView {

    protected Spinner spinner;

    public MentzTicketingSingleSelectCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, customOption, listener);
    }

    protected List<String> getSpinnerArray(){
        return customOption.getValues();
    }

    @Override
    protected void init() {
        spinner = new Spinner(getContext());
        spinner.setPadding(0,0,0,10);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_textwrap_item, getSpinnerArray());

        adapter.setDropDownViewResource(R.layout.spinner_textwrap_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Spinner also calls this for its initial selection, so the first value is reported
            // without any user action.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onValueChanged(customOption.getName(), customOption.getValues().get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.addView(spinner);
    }

    @Override
    public void setPredefinedValue(String value) {
        // Selects and locks the first value equal to the given one; without a match the spinner
        // stays as it was and remains enabled.
        for(int i=0; i<customOption.getValues().size(); i++){
            if(customOption.getValues().get(i).equals(value)){
                spinner.setSelection(i);
                spinner.setEnabled(false);
                break;
            }
        }
    }
}
