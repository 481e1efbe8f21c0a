package com.ixvatro.efa.mentzticketing.views.listener;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;

import java.util.Map;

/**
 * Told which configurable option the user's descriptor choices lead to, with the custom option
 * values those choices imply.
 */
public interface MentzTicketingDescriptorViewListener {

    void onConfigurableOptionFound(MentzTicketingConfigurableOption option, Map<MentzTicketingCustomOption, String> toBeTransmittedCustomOptions);
}
