/*
 * Check-in/check-out settings item needing an initialized XiXoAccessor, either XiXo feature, and
 * an AUTHORIZATION or TCONNECT login; onAction starts the settings through XiXoAccessor.
 */
package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.xixo.XiXoAccessor

/**
 * Opens the settings of check-in/check-out.
 */
class XiXoSettingsOptionItem : BaseOptionItem() {
    /**
     * Short-circuits: when XiXoAccessor is not initialized, the backend features are not checked.
     */
    override fun isRequiredLicenceActive(backend: Backend) =
        XiXoAccessor.isInitialized && (backend.hasFeatureXiXo() || backend.hasFeatureXiXoBestPrice())

    override fun isVisible(mobileShopAuthType: MobileShopAuthType?) =
        mobileShopAuthType == MobileShopAuthType.AUTHORIZATION || mobileShopAuthType == MobileShopAuthType.TCONNECT

    override fun onAction(fragment: InfoOptionFragment) = XiXoAccessor.startXiXoSettings(fragment.requireContext())
}
