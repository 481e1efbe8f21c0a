/*
 * Holds the balance and currency read from a cashInProcessResponse root. Both fields are optional,
 * stay null when absent and are kept as unparsed strings.
 */
package de.norlalin.htd.android.lib.coupons

import de.norlalin.htd.android.lib.xml.BaseXmlModel
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "cashInProcessResponse", strict = false)
class CouponCashInResponse : BaseXmlModel() {
    @get:Element(name = "balance", required = false)
    @set:Element(name = "balance", required = false)
    var balance: String? = null

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null
}
