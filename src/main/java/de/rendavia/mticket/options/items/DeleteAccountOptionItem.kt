package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType

/**
 * Opens the request to delete the customer account; only for a logged in customer.
 */
class DeleteAccountOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = backend.hasFeatureNativeLogin() || backend.hasFeatureRenteroConnect()

    override fun isVisible(mobileShopAuthType: MobileShopAuthType?) = mobileShopAuthType == MobileShopAuthType.AUTHORIZATION

    override fun onAction(fragment: InfoOptionFragment) = fragment.openAccountDeletionFragment()
}
