/*
 * Option entry for customer data. It is visible only for AUTHORIZATION or TCONNECT sessions and
 * licensed when the backend has the customer-data feature. A tap hands off to a new
 * CustomerOptionItemHelper built from the fragment's context.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class CustomerDataOptionItem extends BaseOptionItem {

    public static final int REQUEST_CODE_INFO_CHILD_NATIVE = 1;

    public static final int REQUEST_CODE_INFO_CHILD_WEBVIEW = 2;

    @Override
    public boolean isVisible(MobileShopAuthType mobileShopAuthType) {
        // Any other auth type, including null, hides the entry.
        return mobileShopAuthType == MobileShopAuthType.AUTHORIZATION ||
                mobileShopAuthType == MobileShopAuthType.TCONNECT;
    }

    @Override
    public boolean isRequiredLicenceActive(final Backend backend) {
        return backend.hasFeatureCustomerData();
    }

    @Override
    public void onAction(final InfoOptionFragment fragment) {
        CustomerOptionItemHelper helper = new CustomerOptionItemHelper(fragment.requireContext());
        helper.onAction(fragment);
    }

}
