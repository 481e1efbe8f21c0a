/*
 * Maps a verifyCouponCodeProcessResponse into nullable string fields and formats them with the
 * same labels as the purchase response. Here the purchase date is optional as well as the
 * valid-from date. Value, currency, code, valid-until and region lines are always written, so
 * missing values show as "null".
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.xml.BaseXmlModel
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "verifyCouponCodeProcessResponse", strict = false)
class CouponVerifyResponse : BaseXmlModel() {
    @get:Element(name = "couponCode", required = false)
    @set:Element(name = "couponCode", required = false)
    var couponCode: String? = null

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null

    @get:Element(name = "dateOfPurchase", required = false)
    @set:Element(name = "dateOfPurchase", required = false)
    var dateOfPurchase: String? = null

    @get:Element(name = "validFromDate", required = false)
    @set:Element(name = "validFromDate", required = false)
    var validFromDate: String? = null

    @get:Element(name = "validRegionToUse", required = false)
    @set:Element(name = "validRegionToUse", required = false)
    var validRegionToUse: String? = null

    @get:Element(name = "validUntilDate", required = false)
    @set:Element(name = "validUntilDate", required = false)
    var validUntilDate: String? = null

    @get:Element(name = "value", required = false)
    @set:Element(name = "value", required = false)
    var value: String? = null

    /**
     * Builds label lines ending in '\n' in this order: value with currency, code, optional
     * purchase date, optional valid-from, valid-until, region.
     */
    fun getFormattedMessage(context: Context): String {
        val sb = StringBuilder()
        sb.append(context.getString(R.string.lbl_coupon_purchase_value))
        sb.append(": ")
        sb.append(value)
        sb.append(' ')
        sb.append(currency)
        sb.append('\n')
        sb.append(context.getString(R.string.lbl_coupon_purchase_code))
        sb.append(": ")
        sb.append(couponCode)
        sb.append('\n')
        // Example: a null or empty dateOfPurchase drops that line, so the code line is followed
        // directly by valid-from, or by valid-until when valid-from is also empty.
        if (StringUtils.isNotEmpty(dateOfPurchase)) {
            sb.append(
                context.getString(R.string.lbl_coupon_purchase_date_of_purchase) + ": " + dateOfPurchase + "\n"
            )
        }
        if (StringUtils.isNotEmpty(validFromDate)) {
            sb.append(
                context.getString(R.string.lbl_coupon_purchase_valid_from) + ": " + validFromDate + "\n"
            )
        }
        // Valid-until has no emptiness check here, unlike the two dates above, so it is printed
        // even when absent.
        sb.append(context.getString(R.string.lbl_coupon_purchase_valid_until))
        sb.append(": ")
        sb.append(validUntilDate)
        sb.append('\n')
        sb.append(context.getString(R.string.lbl_coupon_purchase_valid_in))
        sb.append(": ")
        sb.append(validRegionToUse)
        sb.append('\n')

        return sb.toString()
    }
}
