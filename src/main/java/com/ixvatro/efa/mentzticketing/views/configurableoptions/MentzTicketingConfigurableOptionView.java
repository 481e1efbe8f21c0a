/*
 * Builds one row for a configurable option. When there are several child options the row holds a
 * spinner; when there is only one it holds fixed text. The label is a separate view fetched by the
 * caller. The chosen child option is reported through the listener: on each spinner selection, or
 * once per attach to a window in the single-value case. init runs from the constructor, and
 * setEnabled keeps the spinner's enabled state in step with the row.
 */
package com.ixvatro.efa.mentzticketing.views.configurableoptions;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingConfigurableOptionViewListener;

import java.util.ArrayList;
import java.util.List;

public class MentzTicketingConfigurableOptionView extends LinearLayout {
    private final static String LOG_TAG = "MentzTicketingConfigurableOptionView";

    private final List<MentzTicketingConfigurableOption> childConfigurableOptions;
    private final MentzTicketingConfigurableOption configurableOption;
    private final MentzTicketingConfigurableOptionViewListener listener;

    private TextView label;
    private TextView valueTextView;
    private Spinner spinner;

    public MentzTicketingConfigurableOptionView(Context baseContext, MentzTicketingConfigurableOption configurableOption, List<MentzTicketingConfigurableOption> childConfigurableOptions, MentzTicketingConfigurableOptionViewListener listener) {
        super(baseContext);

        MDVLogger.d(LOG_TAG, "Normal configurable option");

        this.configurableOption = configurableOption;
        this.childConfigurableOptions = childConfigurableOptions;
        this.listener = listener;

        this.init();
    }

    /**
     * Created lazily on the first call and cached, so repeated calls return the same TextView. It
     * is never added to this layout, so the caller must place it.
     */
    public View getLabelView() {
        if(this.label == null) {
            this.label = new TextView(this.getContext());
            this.label.setText(this.configurableOption.getLabel() + ":");
            this.label.setPadding(20, 0, 10, 0);
        }
        return this.label;
    }

    protected void init() {
        this.setPadding(20, 30, 20, 30);

        // The child list must not be empty. The single-value branch reads index 0, and so does
        // onAttachedToWindow, so an empty list throws IndexOutOfBoundsException.
        if(this.childConfigurableOptions.size() > 1) {
            this.spinner = new Spinner(this.getContext());
            // Copies the row's current enabled state. Later changes reach the spinner through the
            // setEnabled override.
            this.spinner.setEnabled(this.isEnabled());
            this.spinner.setPadding(10, 0, 10, 0);
            final List<String> curencyData = new ArrayList<String>();
            // Entries keep list order, so a spinner position is also an index into
            // childConfigurableOptions, which the selection callback relies on.
            for (MentzTicketingConfigurableOption configurableOption : this.childConfigurableOptions) {
                curencyData.add(configurableOption.getValue());
            }

            ArrayAdapter<String> aa = new ArrayAdapter<String>(this.getContext(), R.layout.spinner_textwrap_item, curencyData);

            aa.setDropDownViewResource(R.layout.spinner_textwrap_dropdown_item);
            this.spinner.setAdapter(aa);

            this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        // Android's Spinner also reports its initial selection once it is laid
                        // out, so the listener receives the first child without any user action.
                        listener.onConfigurableOptionFound(childConfigurableOptions.get(position));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            this.addView(this.spinner);
        }
        else {
            // Exactly one child: it is shown as plain text, and no selection is possible.
            final MentzTicketingConfigurableOption loneConfigurableOption = this.childConfigurableOptions.get(0);
            this.valueTextView = new TextView(this.getContext());
            this.valueTextView.setText(loneConfigurableOption.getValue());
            this.valueTextView.setPadding(30, 0, 10, 0);
            this.addView(this.valueTextView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A single static value is reported to the listener once the view is attached
        if(this.spinner == null && this.listener != null) {
            // Runs again on every re-attach, so the listener can receive the same option more than
            // once.
            this.listener.onConfigurableOptionFound(this.childConfigurableOptions.get(0));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if(spinner != null) {
            this.spinner.setEnabled(enabled);
        }
    }
}
