/*
 * A settable location for the shop interfaces: identifier, name and region are stored by their
 * setters and returned by the getters, all null until set, while the geo location is always null
 * and the type is always 0.
 */
package de.rendavia.mticket.fragment.debug

import de.rendavia.mticket.RenteRoMobileShopLocation

class Location : RenteRoMobileShopLocation {
    private var id: String? = null
    private var name: String? = null
    private var region: String? = null
    fun setTMSIdentifier(id: String?) {
        this.id = id
    }

    override fun getTMSIdentifier(): String? {
        return id
    }

    fun setTMSName(name: String?) {
        this.name = name
    }

    override fun getTMSName(): String? {
        return name
    }

    fun setTMSRegion(region: String?) {
        this.region = region
    }

    override fun getTMSRegion(): String? {
        return region
    }

    override fun getTMSGeoLocation(): android.location.Location? {
        return null
    }

    override fun getTMSType(): Int {
        return 0
    }
}
