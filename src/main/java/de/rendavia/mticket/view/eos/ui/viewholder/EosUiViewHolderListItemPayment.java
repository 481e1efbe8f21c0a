/*
 * Maps a payment field onto a payment list item. The value text goes to the subtitle, and
 * description and errors share the description slot. The payment logo is set separately as a
 * drawable.
 */
package de.rendavia.mticket.view.eos.ui.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eos.uptrade.ui_components.EosUiListItemPayment;

/**
 * A payment field shown as a payment list item with the payment's logo.
 */
public class EosUiViewHolderListItemPayment extends EosUiViewHolder {

    private final EosUiListItemPayment mListItem;

    public EosUiViewHolderListItemPayment(EosUiListItemPayment listItem, Context context) {
        super(listItem);
        mListItem = listItem;
    }

    public EosUiListItemPayment getPaymentListItem() {
        return mListItem;
    }

    public void setPaymentImage(Drawable drawable) {
        mListItem.setPaymentImageDrawable(drawable);
    }

    @Override
    public void setHeadlineText(CharSequence text) {
        // A null headline is shown as an empty string.
        mListItem.setHeadlineText(text != null ? text : "");
    }

    @Override
    public CharSequence getValue() {
        return mListItem.getHeadlineText();
    }

    /**
     * Value text goes to the subtitle, so the headline that getValue returns is unaffected.
     */
    @Override
    public void setValueText(CharSequence text) {
        mListItem.setSubtitleText(text);
    }

    @Override
    public void setDescriptionText(CharSequence text) {
        mListItem.setDescriptionText(text);
    }

    @Override
    public void setErrorText(CharSequence text) {
        // A non-null error replaces the description, and a later setDescriptionText call
        // overwrites it. A null error leaves the description as it is.
        if (text != null) {
            mListItem.setDescriptionText(text);
        }
    }
}
