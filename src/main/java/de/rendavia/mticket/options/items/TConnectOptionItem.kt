/*
 * Item gated on the backend's connect feature and on the TCONNECT login type; onAction pushes a
 * new TConnectClientListFragment tagged with its class name.
 */
package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.fragment.tconnect.TConnectClientListFragment
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType

/**
 * Opens the list of services the customer's connect account has granted access.
 */
class TConnectOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = backend.hasFeatureRenteroConnect()

    /**
     * Unlike the AUTHORIZATION items, this is true only for TCONNECT; null gives false.
     */
    override fun isVisible(mobileShopAuthType: MobileShopAuthType?) = mobileShopAuthType == MobileShopAuthType.TCONNECT

    override fun onAction(fragment: InfoOptionFragment) =
        fragment.eosFragmentManager.performFragmentTransaction(TConnectClientListFragment(), "TConnectClientListFragment")
}
