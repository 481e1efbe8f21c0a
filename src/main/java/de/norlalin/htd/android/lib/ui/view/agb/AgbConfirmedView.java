/*
 * Shows a terms message together with a confirmation checkbox; callers set the text and ask
 * isConfirmed whether the box is ticked. The view references are only set in onViewInflated, so
 * the other methods depend on inflation having run.
 */
package de.norlalin.htd.android.lib.ui.view.agb;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public class AgbConfirmedView extends InflatedFrameLayout {

    public TextView messageView;
    public CheckBox confirmedCheckBox;

    public AgbConfirmedView(Context context) {
        super(context);
    }

    public AgbConfirmedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AgbConfirmedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_agb_confirm;
    }

    @Override
    public void onViewInflated(View v, AttributeSet attrs) {
        messageView = v.findViewById(R.id.agb_message);
        confirmedCheckBox = v.findViewById(R.id.agb_confirmed);
    }

    /**
     * Reads the checkbox state each time, so it reflects the latest tap.
     */
    public boolean isConfirmed() {
        return confirmedCheckBox.isChecked();
    }

    public void setMessage(CharSequence charSequence) {
        messageView.setText(charSequence);
    }

    /**
     * Unlike setMessage, installs LinkMovementMethod so link spans inside the text react to taps
     * instead of showing as plain text.
     */
    public void setClickableMessage(CharSequence charSequence) {
        messageView.setText(charSequence);
        messageView.setMovementMethod(new LinkMovementMethod());

    }
}
