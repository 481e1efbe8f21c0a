/*
 * Payment method item gated on the backend's payment manager feature and on an AUTHORIZATION or
 * TCONNECT login; onAction pushes a PaymentListFragment created with true, tagged with its class
 * name.
 */
package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.buyticket.payment.PaymentListFragment
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType

/**
 * Opens the stored payment methods of a logged in customer.
 */
class PaymentOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = backend.hasFeaturePaymentManager()

    /**
     * Null and any other type give false.
     */
    override fun isVisible(mobileShopAuthType: MobileShopAuthType?) =
        mobileShopAuthType == MobileShopAuthType.AUTHORIZATION || mobileShopAuthType == MobileShopAuthType.TCONNECT

    override fun onAction(fragment: InfoOptionFragment) =
        fragment.eosFragmentManager.performFragmentTransaction(PaymentListFragment(true), "PaymentListFragment")
}
