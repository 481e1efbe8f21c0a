/*
 * Base for the views that let a user set one ticket option. It keeps the option, an optional child
 * product and the listener that receives chosen values, applies shared padding, and has each
 * subclass build its widgets in init() during construction. Subclasses report values through the
 * listener and can be locked to a given value through setPredefinedValue.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

public abstract class MentzTicketingCustomOptionView extends LinearLayout {

    protected MentzTicketingCustomOption customOption;
    protected MentzTicketingChildProduct childProduct;

    protected MentzTicketingCustomOptionViewListener listener;
    private TextView label;

    /**
     * Leaves childProduct null, so only subclasses that never read it should use this constructor.
     */
    public MentzTicketingCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener){
        super(context);
        this.customOption = customOption;
        this.listener = listener;
        setPadding(20,30,20,30);
        // init() runs before any subclass constructor body or field initializer, so a subclass
        // field assigned in init must not have an initializer or it would be overwritten.
        init();
    }

    public MentzTicketingCustomOptionView(Context context, MentzTicketingChildProduct childProduct, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener){
        super(context);
        this.childProduct = childProduct;
        this.customOption = customOption;
        this.listener = listener;
        setPadding(20,30,20,30);
        init();
    }

    /**
     * The label is built on the first call and cached, so later calls return the same view.
     */
    public View getLabelView(){
        if(label==null){
            label = new TextView(getContext());
            // getIdentifier returns 0 when no string named mentzticketing_<option name>_label
            // exists, and the raw option name is shown instead.
            int labelStringID = getContext().getResources().getIdentifier("mentzticketing_" + customOption.getName() + "_label", "string", getContext().getPackageName());
            if(labelStringID>0){
                label.setText(labelStringID);
            } else {
                label.setText(customOption.getName());
            }
            label.setPadding(20,10,10,5);
        }

        return label;
    }

    protected abstract void init();

    public abstract void setPredefinedValue(String value);

}
