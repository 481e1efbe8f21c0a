/*
 * Maps a couponPurchaseProcessResponse into nullable string fields and renders them as user-facing
 * text. getFormattedMessage uses the same labels and order as Coupon's version but has no cash-in
 * branch, since this response carries no cash-in date. getShareCouponMessage builds a shorter text
 * from the value, region and code. The message element is parsed but neither method reads it.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.xml.BaseXmlModel
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "couponPurchaseProcessResponse", strict = false)
class CouponPurchaseResponse : BaseXmlModel() {
    @get:Element(name = "couponCode", required = false)
    @set:Element(name = "couponCode", required = false)
    var couponCode: String? = null

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null

    @get:Element(name = "dateOfPurchase", required = false)
    @set:Element(name = "dateOfPurchase", required = false)
    var dateOfPurchase: String? = null

    @get:Element(name = "message", required = false)
    @set:Element(name = "message", required = false)
    var message: String? = null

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
     * Lines come in a fixed order: value with currency, code, purchase date, an optional
     * valid-from line, valid-until, then region. Each line ends in '\n', and null fields print as
     * "null".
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
        sb.append(context.getString(R.string.lbl_coupon_purchase_date_of_purchase))
        sb.append(": ")
        sb.append(dateOfPurchase)
        sb.append('\n')
        // Only the valid-from line is skipped when it is null or empty; the valid-until and region
        // lines always appear, even if their values are null.
        if (StringUtils.isNotEmpty(validFromDate)) {
            sb.append(
                context.getString(R.string.lbl_coupon_purchase_valid_from) + ": " + validFromDate + "\n"
            )
        }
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

    fun getShareCouponMessage(context: Context): String {
        // Spreads value and validRegionToUse as format arguments into msg_share_coupons in that
        // order, then appends a space and the coupon code. Reordering the array changes which
        // placeholder gets which value.
        return (context.getString(R.string.msg_share_coupons, *arrayOf<Any?>(value, validRegionToUse))
                + " " + couponCode)
    }
}
