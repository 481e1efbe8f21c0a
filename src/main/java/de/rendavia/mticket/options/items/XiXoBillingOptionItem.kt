/*
 * Adds a billing entry backed by XiXoAccessor that shows only for authorization or TConnect logins
 * and opens the accessor's billing screen.
 */
package de.rendavia.mticket.options.items

import android.content.res.Resources

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.xixo.XiXoAccessor

class XiXoBillingOptionItem : BaseOptionItem() {

    /**
     * The text key is set before the base call so the base resolves it; XiXo wins when both flags
     * are set, and with neither flag the existing text stays.
     */
    override fun resolveTextAndInfo(resources: Resources?) {
        if (XiXoAccessor.isXiXoEnabled) {
            text = "eos_ms_rentero_option_xixo_billing"
        } else if (XiXoAccessor.isBestPriceEnabled) {
            text = "eos_ms_rentero_option_best_price_billing"
        }
        super.resolveTextAndInfo(resources)
    }

    /**
     * A null auth type hides the entry, like any other type.
     */
    override fun isVisible(authType: MobileShopAuthType?): Boolean {
        return authType == MobileShopAuthType.AUTHORIZATION || authType == MobileShopAuthType.TCONNECT
    }

    override fun isRequiredLicenceActive(backend: Backend): Boolean {
        // Both the initialized accessor and at least one of the two backend features are required.
        return XiXoAccessor.isInitialized &&
                (backend.hasFeatureXiXo() || backend.hasFeatureXiXoBestPrice())
    }

    override fun onAction(fragment: InfoOptionFragment) =
        XiXoAccessor.startBillingScreen(fragment.requireContext())
}
