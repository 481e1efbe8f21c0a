/*
 * Extends BaseProductData with the product-specific identifiers, so one object serves as both the
 * base and the full RenteRoMobileShopProductData. Owner, product, tariff level, comfort level and
 * customer type are independent nullable strings. Each is stored by its setter and returned
 * unchanged by its getter, with no checks and no default other than null.
 */
package de.rendavia.mticket.fragment.debug

import de.rendavia.mticket.RenteRoMobileShopProductData

class ProductData : BaseProductData(), RenteRoMobileShopProductData {
    private var productOwner: String? = null
    private var product: String? = null
    private var tariffLevel: String? = null
    private var comfortLevel: String? = null
    private var customerType: String? = null
    fun setTMSProductOwnerIdentifier(productOwner: String?) {
        this.productOwner = productOwner
    }

    override fun getTMSProductOwnerIdentifier(): String? {
        return productOwner
    }

    fun setTMSProductIdentifier(product: String?) {
        this.product = product
    }

    override fun getTMSProductIdentifier(): String? {
        return product
    }

    fun setTMSTariffLevelIdentifier(tariffLevel: String?) {
        this.tariffLevel = tariffLevel
    }

    override fun getTMSTariffLevelIdentifier(): String? {
        return tariffLevel
    }

    fun setTMSComfortLevelIdentifier(comfortLevel: String?) {
        this.comfortLevel = comfortLevel
    }

    override fun getTMSComfortLevelIdentifier(): String? {
        return comfortLevel
    }

    fun setTMSCustomerTypeIdentifier(customerType: String?) {
        this.customerType = customerType
    }

    override fun getTMSCustomerTypeIdentifier(): String? {
        return customerType
    }
}
