/*
 * Models one coupon read from XML by Simple XML and turns it into display text. Because the root
 * is non-strict, unknown elements are ignored. Every element is optional, so each field stays null
 * when absent except value, which defaults to "". isValid treats a coupon as unused when it has no
 * cash-in date, and getFormattedMessage uses that to choose which date lines to show. The class
 * implements Serializable, so any field added must be serializable too.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import android.text.TextUtils
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.xml.BaseXmlModel
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import java.io.Serializable

@Root(name = "coupon", strict = false)
class Coupon : BaseXmlModel(), Serializable {
    @get:Element(name = "cashInDate", required = false)
    @set:Element(name = "cashInDate", required = false)
    var cashInDate: String? = null

    @get:Element(name = "couponCode", required = false)
    @set:Element(name = "couponCode", required = false)
    var couponCode: String? = null

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null

    @get:Element(name = "dateOfPurchase", required = false)
    @set:Element(name = "dateOfPurchase", required = false)
    var dateOfPurchase: String? = null

    @get:Element(name = "orgId", required = false)
    @set:Element(name = "orgId", required = false)
    var orgId: String? = null

    @get:Element(name = "validFromDate", required = false)
    @set:Element(name = "validFromDate", required = false)
    var validFromDate: String? = null

    @get:Element(name = "validRegionToUse", required = false)
    @set:Element(name = "validRegionToUse", required = false)
    var validRegionToUse: String? = null

    @get:Element(name = "validUntilDate", required = false)
    @set:Element(name = "validUntilDate", required = false)
    var validUntilDate: String? = null

    /**
     * Unlike the other fields, value is non-null with an empty default, so the text builders never
     * print "null" for it; currency and the other fields can still print as "null".
     */
    @get:Element(name = "value", required = false)
    @set:Element(name = "value", required = false)
    var value: String = ""

    /**
     * Builds one label per line, each ending in '\n', including the last: value with currency,
     * code, purchase date, then either the validity lines or the cash-in line, then region. Null
     * fields are written as the text "null".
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
        // Example: cashInDate null or "" gives the valid-from and valid-until lines and no cash-in
        // line. A non-empty cashInDate gives only the cash-in line, so the validity dates of a
        // used coupon are never shown.
        if (isValid()) {
            // Only the valid-from line is optional; valid-until is written even when it is null.
            if (StringUtils.isNotEmpty(validFromDate)) {
                sb.append(context.getString(R.string.lbl_coupon_purchase_valid_from))
                sb.append(": ")
                sb.append(validFromDate)
                sb.append("\n")
            }
            sb.append(context.getString(R.string.lbl_coupon_purchase_valid_until))
            sb.append(": ")
            sb.append(validUntilDate)
            sb.append("\n")
        } else {
            sb.append(context.getString(R.string.lbl_coupon_purchase_date_of_cashin))
            sb.append(": ")
            sb.append(cashInDate)
            sb.append("\n")
        }
        sb.append(context.getString(R.string.lbl_coupon_purchase_valid_in))
        sb.append(": ")
        sb.append(validRegionToUse)
        sb.append('\n')

        return sb.toString()
    }

    /**
     * Example: value "10", currency "EUR" gives "10 EUR"; a null currency gives "10 null".
     */
    fun getShortDescription(): String {
        return "$value $currency"
    }

    /**
     * TextUtils.isEmpty is true for null or zero length, so any coupon without a cash-in date
     * counts as valid. The validity dates are not compared with the current date.
     */
    fun isValid(): Boolean {
        return TextUtils.isEmpty(cashInDate)
    }
}
