/*
 * Maps the field texts onto one list item. The value is the headline, the value text is the label,
 * the description is the subtitle and the error is the error message.
 */
package de.rendavia.mticket.view.eos.ui.viewholder;

import eos.uptrade.ui_components.EosUiListItem;

/**
 * A form field shown as a list item: the value is the headline, the description the subtitle.
 */
public class EosUiViewHolderListItem extends EosUiViewHolder {

    private final EosUiListItem mListItem;

    public EosUiViewHolderListItem(EosUiListItem listItem) {
        super(listItem);
        mListItem = listItem;
    }

    public EosUiListItem getListItem() {
        return mListItem;
    }

    @Override
    public void setHeadlineText(CharSequence text) {
        mListItem.setHeadlineText(text);
    }

    @Override
    public CharSequence getValue() {
        // Reads the headline, so the value is whatever setHeadlineText last set, not the label.
        return mListItem.getHeadlineText();
    }

    /**
     * Unlike the base class, which sends value text to the headline, this puts it in the label, so
     * headline and value text can differ.
     */
    @Override
    public void setValueText(CharSequence text) {
        mListItem.setLabel(text);
    }

    @Override
    public void setDescriptionText(CharSequence text) {
        mListItem.setSubtitleText(text);
    }

    @Override
    public void setErrorText(CharSequence text) {
        mListItem.setErrorMessage(text);
    }

    public void setChecked(boolean checked) {
        mListItem.setChecked(checked);
    }
}
