/*
 * Narrows a list of child products by their configurable options. One method gathers the distinct
 * options found under a name, and the other keeps the products whose option of that name has a
 * given value.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;

import java.util.ArrayList;
import java.util.List;

public class MentzTicketingProductCrawler {
    public List<MentzTicketingConfigurableOption> findConfigurableOptions(List<MentzTicketingChildProduct> products, String optionName) {
        List<MentzTicketingConfigurableOption> options = new ArrayList<>();
        for ( MentzTicketingChildProduct product : products) {
            MentzTicketingConfigurableOption option = product.getConfigurableOption(optionName);
            // Duplicates are judged by the option's equals, and the first occurrence keeps its
            // place, so the result follows input order.
            if ( option != null && !options.contains(option)) {
                options.add(option);
            }
        }
        return options;
    }

    public List<MentzTicketingChildProduct> crawlConfigurableOptions(List<MentzTicketingChildProduct> products, String optionName, String optionValue) {
        List<MentzTicketingChildProduct> filteredProducts = new ArrayList<>();
        for ( MentzTicketingChildProduct product : products) {
            // hasConfigurableOption is checked first so that getValue is never called for a
            // product lacking the option. Matches keep input order, so filtering for red over
            // A(red), B(blue), C(red) returns A and C.
            if ( product.hasConfigurableOption(optionName) && product.getConfigurableOption(optionName).getValue().equals(optionValue)) {
                filteredProducts.add(product);
            }
        }
        return filteredProducts;
    }
}
