/*
 * Maps the two product list tabs to page indexes 0 and 1; fromInt returns null for any other
 * index.
 */
package de.rendavia.mticket.buyticket.productlist;

public enum ProductListTabId {
    PRODUCTS(0),
    FAVORITES(1);

    private final int page;

    ProductListTabId(final int page) {
        this.page = page;
    }

    public static ProductListTabId fromInt(int number) {
        for (ProductListTabId tabId : ProductListTabId.values()) {
            if (tabId.page == number) {
                return tabId;
            }
        }
        return null;
    }

    public int toInt() {
        return page;
    }
}
