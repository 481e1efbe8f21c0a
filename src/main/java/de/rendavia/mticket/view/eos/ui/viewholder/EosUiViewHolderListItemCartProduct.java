/*
 * Maps a cart product onto a cart list item: name as headline, a separate price text, and
 * description in the subtitle.
 */
package de.rendavia.mticket.view.eos.ui.viewholder;

import android.content.Context;

import eos.uptrade.ui_components.EosUiListItemCartProduct;

/**
 * A product of the cart in the summary: its name as headline and its price.
 */
public class EosUiViewHolderListItemCartProduct extends EosUiViewHolder {

    private final EosUiListItemCartProduct mListItem;

    public EosUiViewHolderListItemCartProduct(EosUiListItemCartProduct listItem, Context context) {
        super(listItem);
        mListItem = listItem;
    }

    public CharSequence getHeadlineText() {
        return mListItem.getHeadlineText();
    }

    @Override
    public void setHeadlineText(CharSequence text) {
        mListItem.setHeadlineText(text);
    }

    public CharSequence getPriceText() {
        return mListItem.getPriceText();
    }

    /**
     * The price is not part of the form-field text contract, so callers set it directly.
     */
    public void setPriceText(CharSequence text) {
        mListItem.setPriceText(text);
    }

    @Override
    public CharSequence getValue() {
        return mListItem.getHeadlineText();
    }

    @Override
    public void setDescriptionText(CharSequence text) {
        mListItem.setSubtitleText(text);
    }

    /**
     * An error uses the subtitle, the same slot as the description. A null error is ignored, so
     * clearing the error leaves the last subtitle visible.
     */
    @Override
    public void setErrorText(CharSequence text) {
        if (text != null) {
            mListItem.setSubtitleText(text);
        }
    }
}
