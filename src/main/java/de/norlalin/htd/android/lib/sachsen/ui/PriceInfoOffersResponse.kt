/*
 * Maps a priceInfoSachsenOffers XML element with Simple XML. It holds an optional list of price
 * responses, each in a priceresponse entry under offers, and an optional tickets text.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import de.norlalin.htd.android.lib.xml.BaseXmlResponse
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "priceInfoSachsenOffers", strict = false)
class PriceInfoOffersResponse : BaseXmlResponse() {

    @set:ElementList(required = false, entry = "priceresponse", name = "offers")
    @get:ElementList(required = false, entry = "priceresponse", name = "offers")
    var offers: List<PriceResponse>? = null

    @set:Element(name = "tickets", required = false)
    @get:Element(name = "tickets", required = false)
    var tickets: String? = null

}
