package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A product of the in-app shop with the custom option values already chosen for it, e.g. the
 * origin stop taken from a trip.
 */
public class MentzTicketingProductData implements Serializable {

    private MentzTicketingChildProduct childProduct;
    private Map<MentzTicketingCustomOption, String> customOptions = new HashMap<MentzTicketingCustomOption, String>();

    public MentzTicketingChildProduct getChildProduct() {
        return childProduct;
    }

    public void setChildProduct(MentzTicketingChildProduct childProduct) {
        this.childProduct = childProduct;
    }

    public Map<MentzTicketingCustomOption, String> getCustomOptions() {
        return customOptions;
    }

    public void setCustomOptions(Map<MentzTicketingCustomOption, String> customOptions) {
        this.customOptions = customOptions;
    }
}
