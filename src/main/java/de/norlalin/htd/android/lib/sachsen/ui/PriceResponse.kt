/*
 * Maps a preisAuskunftProzessResponse XML element to its optional preis and waehrung texts. With
 * strict set to false, unknown child elements are skipped without an error.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import de.norlalin.htd.android.lib.xml.BaseXmlResponse
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "preisAuskunftProzessResponse", strict = false)
class PriceResponse : BaseXmlResponse() {

    @set:Element(name = "preis", required = false)
    @get:Element(name = "preis", required = false)
    var preis: String? = null

    @set:Element(name = "waehrung", required = false)
    @get:Element(name = "waehrung", required = false)
    var waehrung: String? = null
}
