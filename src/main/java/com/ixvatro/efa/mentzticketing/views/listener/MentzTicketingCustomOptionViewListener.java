package com.ixvatro.efa.mentzticketing.views.listener;

/**
 * Told when the user sets a custom option's value, or when an option needs a stop search.
 */
public interface MentzTicketingCustomOptionViewListener {

    void onValueChanged(String optionName, String newValue);

    void onOdvSuggestRequired(String actionIdentifier);
}
