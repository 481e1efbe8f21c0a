/*
 * Offers stops from a fixed list in a spinner, where each option value is a stop encoded as
 * place#name#id. The list shows each stop as name, place, while the parent reports the raw encoded
 * value. A predefined stop is matched to a list entry and the spinner is then locked.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

import java.util.ArrayList;
import java.util.List;

public class MentzTicketingStopSingleSelectCustomOptionView extends MentzTicketingSingleSelectCustomOptionView {
    public MentzTicketingStopSingleSelectCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, customOption, listener);
    }

    @Override
    protected List<String> getSpinnerArray() {
        List<String> list = new ArrayList<String>();
        for(String s: customOption.getValues()){
            String[] splittedValue = s.split("#");
            // E.g. Bonn#Hbf#12 is shown as Hbf, Bonn, and a value without # is shown as it stands.
            list.add(splittedValue.length>1?splittedValue[1]+ ", "+ splittedValue[0] : splittedValue[0]);
        }
        return list;
    }

    @Override
    public void setPredefinedValue(String value) {
        String[] splitValue = value.split("#");
        String predefinedId = null;
        String predefinedName = null;
        String predefinedPlace = null;
        // A value with an id is matched by id alone; name and place are read only when no id is
        // present.
        if(splitValue.length>2){
            predefinedId = splitValue[2];
        } else if (splitValue.length>1){
            predefinedName = splitValue[1];
            predefinedPlace = splitValue[0];
        }else{
            predefinedName = splitValue[0];
        }

        for(int i=0; i<customOption.getValues().size(); i++){
            String customValue = customOption.getValues().get(i);
            String customId = null;
            String customName = null;
            String customPlace = null;
            String[] splitCustomValue = customValue.split("#");

            if(splitCustomValue.length>2){
                customId = splitCustomValue[2];
            } else if (splitCustomValue.length>1){
                customName = splitCustomValue[1];
                customPlace = splitCustomValue[0];
            }else{
                customName = splitCustomValue[0];
            }
            // An entry with an id can match only by id, so a predefined value without an id never
            // selects it, and a predefined value with an id never matches an entry without one.
            if(customId != null && predefinedId != null){
                if(customId.equals(predefinedId)){
                    spinner.setSelection(i);
                    spinner.setEnabled(false);
                    break;
                }
            }else if(customName!=null && predefinedName !=null){
                // Places are compared only when both sides have one, so a predefined Hbf selects
                // the entry Bonn#Hbf.
                if(customName.equals(predefinedName) && (customPlace == null || predefinedPlace == null || customPlace.equals(predefinedPlace))){
                    spinner.setSelection(i);
                    spinner.setEnabled(false);
                    break;
                }
            }
        }
    }
}
