/*
 * Adds a subscription management entry that is licensed only when the backend offers subscription
 * management, shows only for authorization or TConnect logins, and opens the subscription
 * fragment.
 */
package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType

class SubscriptionOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) =
        backend.hasFeatureSubscriptionManagement()

    override fun onAction(fragment: InfoOptionFragment) =
        fragment.startSubscriptionFragment()

    override fun isVisible(authType: MobileShopAuthType) =
        (authType == MobileShopAuthType.AUTHORIZATION || authType == MobileShopAuthType.TCONNECT)
}
