package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;

/**
 * Shows the user's available credit and, where configured, the credit the chosen product
 * needs; or an error when the credit could not be read.
 */
public class MentzTicketingCreditProductInfoView extends LinearLayout {

    private final TextView availableText;
    private final TextView requiredText;

    public MentzTicketingCreditProductInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        availableText = new TextView(context);
        requiredText = new TextView(context);
        requiredText.setVisibility(GONE);
        addView(availableText);
        addView(requiredText);
    }

    public void setAvailableCreditValue(int value) {
        availableText.setText(I18n.get("MentzTicketing.AvailableCredit") + " " + value);
    }

    public void setRequiredCreditValue(int value) {
        requiredText.setText(I18n.get("MentzTicketing.RequiredCredit") + " " + value);
        requiredText.setVisibility(VISIBLE);
    }

    public void setErrorMessage(String message) {
        availableText.setText(message);
        requiredText.setVisibility(GONE);
    }
}
