/*
 * Reads the coupons element list of a purchasedCouponsListProcessResponse into Coupon objects. The
 * list stays null, not empty, when the element is absent.
 */
package de.norlalin.htd.android.lib.coupons

import de.norlalin.htd.android.lib.xml.BaseXmlModel
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "purchasedCouponsListProcessResponse", strict = false)
class CouponListResponse : BaseXmlModel() {
    @get:ElementList(name = "coupons", required = false)
    @set:ElementList(name = "coupons", required = false)
    var coupons: MutableList<Coupon>? = null
}
