/*
 * Lets the user choose a stop. A tappable text asks the listener for a stop search, and setStop
 * shows the chosen stop and reports it as place#name#id. setPredefinedValue reads the same format
 * back, shows that stop and disables the text so it can no longer be tapped.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

public class MentzTicketingStopCustomOptionView extends MentzTicketingCustomOptionView implements View.OnClickListener{

    private TextView originStopButton;

    public MentzTicketingStopCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, customOption, listener);
    }

    @Override
    protected void init() {
        originStopButton = new TextView(getContext());
        originStopButton.setTextColor(Color.BLACK);
        originStopButton.setPadding(30, 0, 20, 0);
        // A string named mentzticketing_<option name>_placeholder overrides the shared
        // placeholder; getIdentifier returns 0 when it is missing.
        int placeholderStringID = getContext().getResources().getIdentifier("mentzticketing_" + customOption.getName() + "_placeholder", "string", getContext().getPackageName());
        if(placeholderStringID>0){
            originStopButton.setText(placeholderStringID);
        } else {
            originStopButton.setText(R.string.mentzticketing_stopselect_placeholder);
        }

        originStopButton.setOnClickListener(this);
        addView(originStopButton);
    }

    @Override
    public void setPredefinedValue(final String value) {
        // One part is a name, two are place and name, and a third is the id. E.g. #Hbf#, the
        // encoding of a stop without place or id, splits into an empty place and Hbf, since split
        // drops trailing empty parts.
        String[] splittedValue = value.split("#");
        Odv odv = new Odv();
        odv.setType("stop");
        if (splittedValue.length==1){
            odv.setName(splittedValue[0]);
        }else if (splittedValue.length>1){
            odv.setPlaceName(splittedValue[0]);
            odv.setName(splittedValue[1]);
            if (splittedValue.length>2){
                odv.setID(splittedValue[2]);
            }
        }
        setStop(odv);
        originStopButton.setEnabled(false);
    }

    public void setStop(Odv odv){
        originStopButton.setText(odv.getFullNameWithoutPlatform());
        if (listener != null) {
            StringBuilder storeSelection = new StringBuilder();
            if (odv.getPlaceName() != null) {
                storeSelection.append(odv.getPlaceName());
            }
            // A missing place or id becomes empty text, e.g. place Bonn, name Hbf and no id give
            // Bonn#Hbf#.
            storeSelection.append("#").append(odv.getName()).append("#").append(odv.getID() != null ? odv.getID() : "");
            listener.onValueChanged(customOption.getName(), storeSelection.toString());
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onOdvSuggestRequired(customOption.getName());
        }
    }
}
