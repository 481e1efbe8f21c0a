package de.rendavia.mticket.view.viewtypes;

import de.rendavia.mticket.view.LayoutFieldManager;

/**
 * The code of a voucher the product is bought with; it is typed in.
 */
public class ViewTypeVoucher extends ViewTypeText {

    public ViewTypeVoucher(LayoutFieldManager fieldView) {
        super(fieldView);
    }

    @Override
    public boolean saveToFavorites() {
        // a voucher is used once, so a favourite never keeps it
        return false;
    }
}
