package com.ixvatro.efa.mentzticketing.views.listener;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;

/**
 * Told which configurable option the user picked.
 */
public interface MentzTicketingConfigurableOptionViewListener {

    void onConfigurableOptionFound(MentzTicketingConfigurableOption option);
}
