/*
 * Option item gated on the backend's credential-change feature and on the AUTHORIZATION login
 * type; onAction pushes a new CustomerLoginCredentialsFragment through the fragment's
 * eosFragmentManager, tagged with its class name.
 */
package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.fragment.password.CustomerLoginCredentialsFragment
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType

/**
 * Opens the change of e-mail and password of a logged in customer.
 */
class CredentialsChangeOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = backend.hasFeatureChangeCredentials()

    /**
     * True only for AUTHORIZATION; null and every other type give false.
     */
    override fun isVisible(mobileShopAuthType: MobileShopAuthType?) = mobileShopAuthType == MobileShopAuthType.AUTHORIZATION

    override fun onAction(fragment: InfoOptionFragment) =
        fragment.eosFragmentManager.performFragmentTransaction(CustomerLoginCredentialsFragment(), "CustomerLoginCredentialsFragment")
}
