package de.rendavia.mticket.view.eos.ui.viewholder;

import android.view.View;

/**
 * The view of one form field (a ViewType) and the texts it shows: headline (the value), value
 * text, description, error and correction.
 */
public abstract class EosUiViewHolder {

    private final View mView;

    protected EosUiViewHolder(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mView.setOnClickListener(listener);
    }

    public void setEnabled(boolean enabled) {
        mView.setEnabled(enabled);
    }

    public void setVisibility(int visibility) {
        mView.setVisibility(visibility);
    }

    public int getVisibility() {
        return mView.getVisibility();
    }

    public abstract void setHeadlineText(CharSequence text);

    public abstract CharSequence getValue();

    public void setValueText(CharSequence text) {
        setHeadlineText(text);
    }

    public abstract void setDescriptionText(CharSequence text);

    public abstract void setErrorText(CharSequence text);

    /**
     * A correction of the value by the server is shown like an error text.
     */
    public void setCorrectionText(CharSequence text) {
        setErrorText(text);
    }
}
