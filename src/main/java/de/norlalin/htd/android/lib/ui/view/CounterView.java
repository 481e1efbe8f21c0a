/*
 * Inflates a counter with plus and minus buttons that change a number shown as text, keeping it
 * within minValue and maxValue. The value lives only in the TextView text; onClick and
 * getCounterValue parse it, so any text that is not an integer makes them throw
 * NumberFormatException. Each change that happens is reported to the optional CounterListener with
 * the new text.
 */
package de.norlalin.htd.android.lib.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

public class CounterView extends LinearLayout implements View.OnClickListener {

    public TextView valueView;
    public ImageView incButton;
    public ImageView decButton;
    /**
     * Inclusive bounds; setMinValue and setMaxValue change them without adjusting the value
     * already shown.
     */
    public int minValue = 0;
    public int maxValue = 10;

    public interface CounterListener {
        void onIncremented(String newValue);
        void onDecremented(String newValue);
    }

    /**
     * Assigned directly; while null, clicks still change the value but nothing is notified.
     */
    public CounterListener listener;

    public CounterView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CounterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public final void init(Context context, AttributeSet attrs, int defStyle) {
        inflate(context, R.layout.item_counter, this);
        LinearLayout rootView = findViewById(R.id.root_view);

        valueView = findViewById(R.id.item_counter_value);
        incButton = findViewById(R.id.inc_button);
        decButton = findViewById(R.id.dec_button);
        incButton.setOnClickListener(this);
        decButton.setOnClickListener(this);

        // The limits are read only when attributes are given. A missing attribute keeps the
        // field defaults of 0 and 10.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.CounterView, 0, 0);

            minValue = a.getInt(R.styleable.CounterView_conter_min_value, minValue);
            maxValue = a.getInt(R.styleable.CounterView_conter_max_value, maxValue);
            // The initial value defaults to 0 and is not checked against the limits read just
            // before.
            int defaultValue = a.getInt(R.styleable.CounterView_conter_initial_value, 0);
            valueView.setText(String.valueOf(defaultValue));

            a.recycle();
        }

    }

    /**
     * Returns this so calls can be chained; the text is not checked against the limits.
     */
    public CounterView setValue(final String value) {
        if (valueView != null)
            valueView.setText(value);
        return this;
    }

    public int getCounterValue(){
        return Integer.parseInt(valueView.getText().toString());
    }

    @Override
    public void onClick(View v) {
        int val = Integer.parseInt(valueView.getText().toString());
        // At the maximum a tap does nothing. Example: with maxValue 10, "9" becomes "10", and a
        // further tap leaves it and calls no listener.
        if (v.getId() == R.id.inc_button && val < maxValue) {
            valueView.setText(String.valueOf(val + 1));
            if (listener != null)
                listener.onIncremented(valueView.getText().toString());
        } else if (v.getId() == R.id.dec_button && val > minValue) {
            // At the minimum the value stays and the listener is not called.
            val--;
            // the shown value never drops below the minimum
            val = val >= minValue ? val : minValue;
            valueView.setText(String.valueOf(val));
            if (listener != null)
                listener.onDecremented(valueView.getText().toString());
        }
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

}
