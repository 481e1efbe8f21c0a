/*
 * Keeps the quick checkout payment id in shared preferences under a single key. Reading returns
 * null when nothing is stored. Deleting removes the key, so the next read returns null again.
 */
package de.rendavia.mticket.buyticket.payment

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import javax.inject.Inject

class QuickCheckoutPaymentRepositoryImpl @Inject constructor(
    private val sharedPrefs: SharedPrefsWrapper,
) : QuickCheckoutPaymentRepository {

    override fun getLocalDefaultPaymentId(): String? =
        sharedPrefs.getStringPreference(MobileShopPrefKey.LOCAL_DEFAULT_PAYMENT_ID, null)

    override fun deleteLocalDefaultPaymentId() = sharedPrefs.removePreference(MobileShopPrefKey.LOCAL_DEFAULT_PAYMENT_ID)
}
