/*
 * Shows a prompt made of a label and up to two buttons inside a frame layout. Every constructor
 * inflates the same layout through init, which finds the label and both buttons by resource name
 * and then hides the whole view, so it starts out gone. Callers fill it in through setLabel,
 * setYesButton and setNoButton. Passing null text to a button setter hides that button instead.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

public class HermesManualConfirmationView extends FrameLayout {

    private TextView label;
    private Button yesButton;
    private Button noButton;

    public HermesManualConfirmationView(final Context context) {
        super(context);
        init(R.layout.hermes_manual_confirmation_view);
    }

    public HermesManualConfirmationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.hermes_manual_confirmation_view);
    }

    public HermesManualConfirmationView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.hermes_manual_confirmation_view);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden view takes no space in its parent's layout.
     */
    public void hide() {
        this.setVisibility(View.GONE);
    }

    public void setLabel(final String text) {
        label.setText(text);
    }

    /**
     * A null text hides the button and keeps its earlier text and listener. Any non-null text
     * makes the button visible and replaces both text and listener, and the listener may itself be
     * null.
     */
    public void setNoButton(final String text, final OnClickListener clickListener) {
        if (text != null) {
            noButton.setVisibility(View.VISIBLE);
            noButton.setText(text);
            noButton.setOnClickListener(clickListener);
        } else {
            noButton.setVisibility(View.GONE);
        }
    }

    public void setYesButton(final String text, final OnClickListener clickListener) {
        if (text != null) {
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setText(text);
            yesButton.setOnClickListener(clickListener);
        } else {
            yesButton.setVisibility(View.GONE);
        }
    }

    private void init(final int layout) {

        // Clears any earlier children, so the frame holds only the single layout inflated here.
        this.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View confirmationView = inflater.inflate(layout, null);
        this.addView(confirmationView);

        // Get all necessary views

        int viewResourceId =
                getResources().getIdentifier("hermes_manual_confirmation_label", "id", getContext().getPackageName());
        // getIdentifier returns 0 when no id of that name exists in the app package, and the field
        // then stays null.
        if (viewResourceId > 0) {
            label = (TextView) confirmationView.findViewById(viewResourceId);
        }

        viewResourceId =
                getResources().getIdentifier("hermes_manual_confirmation_button_no", "id", getContext().getPackageName());
        if (viewResourceId > 0) {
            noButton = (Button) confirmationView.findViewById(viewResourceId);
            // The no button aligns its text to the left, while the yes button below aligns its
            // text to the right.
            noButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        viewResourceId =
                getResources().getIdentifier("hermes_manual_confirmation_button_yes", "id", getContext().getPackageName());
        if (viewResourceId > 0) {
            yesButton = (Button) confirmationView.findViewById(viewResourceId);
            yesButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        hide();
    }
}
