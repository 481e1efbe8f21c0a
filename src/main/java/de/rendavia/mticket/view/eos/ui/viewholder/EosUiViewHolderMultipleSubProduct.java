package de.rendavia.mticket.view.eos.ui.viewholder;

import android.widget.LinearLayout;

/**
 * The container of the fields of a sub product; the fields show their own texts.
 */
public class EosUiViewHolderMultipleSubProduct extends EosUiViewHolder {

    public EosUiViewHolderMultipleSubProduct(LinearLayout container) {
        super(container);
    }

    @Override
    public void setHeadlineText(CharSequence text) {
        // the sub product's fields show their own values
    }

    @Override
    public CharSequence getValue() {
        return null;
    }

    @Override
    public void setDescriptionText(CharSequence text) {
        // the sub product's fields show their own descriptions
    }

    @Override
    public void setErrorText(CharSequence text) {
        // errors go to the sub product's fields
    }
}
