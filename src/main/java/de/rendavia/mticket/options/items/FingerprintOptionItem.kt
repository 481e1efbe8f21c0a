/*
 * Fingerprint confirmation toggle gated on the backend feature and on the AUTHORIZATION login
 * type; its checked state is a stored boolean, and onAction either clears it or hands enabling
 * over to the fragment.
 */
package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs

/**
 * Toggle for confirming purchases by fingerprint. Switching it on asks for the password first.
 */
class FingerprintOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = backend.hasFeatureFingerprint()

    override fun isVisible(mobileShopAuthType: MobileShopAuthType?) = mobileShopAuthType == MobileShopAuthType.AUTHORIZATION

    /**
     * A missing key reads as false, so the toggle starts off.
     */
    override fun getCheckboxState() =
        SharedPrefs.readBoolean(context, MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, false)

    override fun onAction(fragment: InfoOptionFragment) {
        // Only switching off writes here; this class never stores true itself.
        if (getCheckboxState()) {
            SharedPrefs.getInstance(context).edit()
                .putBoolean(MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION.key, false).apply()
        } else {
            fragment.enableFingerprint()
        }
    }
}
