/*
 * Maps the XML body of a getMhpUserStatusResponse reply onto three mutable properties using Simple
 * XML annotations on each getter and setter.
 */
package de.norlalin.htd.android.lib.monheim

import de.norlalin.htd.android.lib.xml.a
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * strict = false makes parsing skip elements not declared here, and required = false keeps each
 * default when its element is missing.
 */
@Root(name = "getMhpUserStatusResponse", strict = false)
class MonheimUserStatus : a() {
    @get:Element(name = "mhpConnected", required = false)
    @set:Element(name = "mhpConnected", required = false)
    var mhpConnected = false

    @get:Element(name = "mhpId", required = false)
    @set:Element(name = "mhpId", required = false)
    var mhpId: String = ""

    @get:Element(name = "mhpConnectUrl", required = false)
    @set:Element(name = "mhpConnectUrl", required = false)
    var mhpConnectUrl: String = ""
}
