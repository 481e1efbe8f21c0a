package de.rendavia.mticket.buyticket.product;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.dialog.CustomInfoDialog;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rentero.mobile.android.R;

/**
 * A tap on a credit (a prepaid ride or amount of the customer) leads to the product it is
 * redeemed with: in the shop when the product can be bought here, else in the journey planner
 * when it is bought from the timetable, else a hint says that it cannot be used in the app.
 */
public final class CreditClickedHandler {

    private CreditClickedHandler() {
    }

    public static void onCreditClicked(boolean isPurchasable, BaseProduct product, RenteroActivity renteroActivity) {
        if (renteroActivity == null) {
            return;
        }
        if (isPurchasable) {
            ProductClickedHandler.onProductClicked(product, null, null, renteroActivity,
                    renteroActivity.getString(R.string.eos_ms_rentero_tracking_credit_list_listitem));
        } else if (product != null && product.isPurchasableViaTimetable() && RenteroLibraryInternal.getJourneyPlannerIntent() != null) {
            RenteroLibraryInternal.startJourneyPlannerActivity(renteroActivity, RenteroLibraryInternal.getJourneyPlannerIntent());
        } else {
            CustomInfoDialog.build(renteroActivity, R.string.eos_ms_rentero_credit_notpurchasable_hint).show();
        }
    }
}
