/*
 * Toggle stored as a boolean; onAction flips it and, when turning it off, drops the stored prefill
 * fields in the same edit.
 */
package de.rendavia.mticket.options.items

import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.options.InfoOptionFragment
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs

/**
 * Toggle for keeping the customer data of a purchase without account for the next one. Switching
 * it off forgets the kept data.
 */
class PrefillCustomerDataAtUnregisteredPurchaseOptionItem : BaseOptionItem() {
    override fun isRequiredLicenceActive(backend: Backend) = backend.hasFeaturePrefillCustomerDataAtUnregisteredPurchase()

    /**
     * Null and every type except AUTHORIZATION give true.
     */
    override fun isVisible(mobileShopAuthType: MobileShopAuthType?) = mobileShopAuthType != MobileShopAuthType.AUTHORIZATION

    override fun getCheckboxState() =
        SharedPrefs.readBoolean(context, MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false)

    override fun onAction(fragment: InfoOptionFragment) {
        // Example: stored true gives enable false, so the flag becomes false and the fields key is
        // removed; a missing key reads false, so enable is true and the fields stay.
        val enable = !getCheckboxState()
        val editor = SharedPrefs.getInstance(context).edit()
            .putBoolean(MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA.key, enable)
        if (!enable) {
            editor.remove(MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL.key)
        }
        // One apply writes the flag and the removal together.
        editor.apply()
    }
}
