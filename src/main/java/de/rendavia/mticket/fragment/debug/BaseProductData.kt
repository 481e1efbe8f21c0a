/*
 * Holds the shared fields of a shop product as plain mutable state. Each setTMS method stores a
 * value and the matching overridden getTMS method returns it, so the object can be filled step by
 * step and then passed on as RenteRoMobileShopBaseProductData. Unset references stay null and
 * quantity starts at 0; ProductData completes this abstract class.
 */
package de.rendavia.mticket.fragment.debug

import de.rendavia.mticket.RenteRoMobileShopBaseProductData
import de.rendavia.mticket.RenteRoMobileShopLocation

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date

abstract class BaseProductData : RenteRoMobileShopBaseProductData {
    private var price: BigDecimal? = null
    private var currency: String? = null
    private var startLocation: RenteRoMobileShopLocation? = null
    private var destLocation: RenteRoMobileShopLocation? = null
    /**
     * The setters copy into these owned lists, so later changes to the caller's list do not reach
     * this object, but the getters return these same mutable instances typed as List.
     */
    private val viaLocations: MutableList<RenteRoMobileShopLocation> = ArrayList()
    private var quantity = 0
    private var validityBegin: Date? = null
    private val zones: MutableList<String> = ArrayList()

    fun setTMSQuantity(quantity: Int) {
        this.quantity = quantity
    }

    override fun getTMSQuantity(): Int {
        return quantity
    }

    fun setTMSValidityBegin(validityBegin: Long) {
        // The Long is read as milliseconds since the epoch, the unit java.util.Date expects, so
        // 60000 means one minute after it.
        this.validityBegin = Date(validityBegin)
    }

    override fun getTMSValidityBegin(): Date? {
        return validityBegin
    }

    fun setTMSTariffZoneIdentifiers(zones: List<String>) {
        // Passing the list returned by the getter empties it, since clear runs before addAll on
        // the same instance; the via locations behave the same way.
        this.zones.clear()
        this.zones.addAll(zones)
    }

    override fun getTMSTariffZoneIdentifiers(): List<String> {
        return zones
    }

    fun setTMSStartLocation(startLocation: RenteRoMobileShopLocation?) {
        this.startLocation = startLocation
    }

    override fun getTMSStartLocation(): RenteRoMobileShopLocation? {
        return startLocation
    }

    fun setTMSViaLocations(viaLocations: List<RenteRoMobileShopLocation>) {
        this.viaLocations.clear()
        this.viaLocations.addAll(viaLocations)
    }

    override fun getTMSViaLocations(): List<RenteRoMobileShopLocation> {
        return viaLocations
    }

    fun setTMSDestinationLocation(destLocation: RenteRoMobileShopLocation?) {
        this.destLocation = destLocation
    }

    override fun getTMSDestinationLocation(): RenteRoMobileShopLocation? {
        return destLocation
    }

    fun setTMSPrice(price: BigDecimal?) {
        this.price = price
    }

    override fun getTMSPrice(): BigDecimal? {
        return price
    }

    fun setTMSCurrency(currency: String?) {
        this.currency = currency
    }

    override fun getTMSCurrency(): String? {
        return currency
    }
}
