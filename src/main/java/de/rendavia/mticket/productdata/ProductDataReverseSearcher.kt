/*
 * Builds purchase records for external callers from the device's unexpired ticket metadata, in two
 * forms: a simple form that gets the identifier of a matching product preset, and a fuller form
 * that gets ticket-matching names for the product and its tariff and comfort sub-products. Java
 * callers use the two async entry points, which run a suspend builder on the IO dispatcher and
 * hand the result or the thrown error to the callback on the main dispatcher. Each builder walks
 * the unexpired tickets and fills ticket fields first. Price, zone and location fields are filled
 * only when the ticket has a rebuy action with a cart product; tickets without one are still
 * returned with ticket fields only.
 */
package de.rendavia.mticket.productdata

import android.content.Context

import com.google.gson.JsonSyntaxException

import de.rendavia.mticket.GetValidPurchasesWithDataCallback
import de.rendavia.mticket.GetValidPurchasesWithSimpleDataCallback
import de.rendavia.mticket.RenteRoMobileShopLocation
import de.rendavia.mticket.RenteRoMobileShopPurchaseWithProductData
import de.rendavia.mticket.RenteRoMobileShopPurchaseWithSimpleProductData
import de.rendavia.mticket.buyticket.product.ProductPresetRepositoryWrapper
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.product.BaseLayoutField
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.ticket.BaseTicketMeta

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductDataReverseSearcher {
    companion object {
        /**
         * Every entry passed through fillBaseData gets quantity 1, whatever the ticket's own data
         * holds.
         */
        private const val QUANTITY_DEFAULT = 1
        /**
         * Compared against BaseLayoutField.role in fillSubProducts; this role and
         * ROLE_TARIFF_LEVEL both write the tariff level identifier.
         */
        private const val ROLE_TARIFF_GROUP = "tarifgruppe"
        private const val ROLE_TARIFF_LEVEL = "tariffLevel"
        private const val ROLE_COMFORT_LEVEL = "comfortLevel"

        // Async compatibility methods for Java:
        @JvmStatic
        fun getValidPurchasesWithProductDataAsync(
            context: Context,
            callback: GetValidPurchasesWithDataCallback<in RenteRoMobileShopPurchaseWithProductData>,
        ) {
            // Each call creates its own scope, and the launched job is not returned, so the work
            // runs until the builder and callback finish.
            CoroutineScope(Dispatchers.IO).launch {
                validPurchasesWithProductDataBlock(context, callback)
            }
        }

        @JvmStatic
        fun getValidPurchasesWithSimpleProductDataAsync(
            context: Context,
            callback: GetValidPurchasesWithSimpleDataCallback<in RenteRoMobileShopPurchaseWithSimpleProductData>,
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                validPurchasesWithSimpleProductDataBlock(context, callback)
            }
        }

        private suspend fun validPurchasesWithProductDataBlock(
            context: Context,
            callback: GetValidPurchasesWithDataCallback<in RenteRoMobileShopPurchaseWithProductData>,
        ) {
            // runCatching turns any Throwable from the builder into a failed Result, so the
            // callback gets onError rather than the exception escaping the coroutine.
            val result = runCatching { getValidPurchasesWithProductData(context) }
            // The switch to Main runs the callback on the main thread after the blocking
            // repository work has finished on IO.
            withContext(Dispatchers.Main) {
                result.onSuccess { callback.onResult(it) }.onFailure { callback.onError(it) }
            }
        }

        private suspend fun validPurchasesWithSimpleProductDataBlock(
            context: Context,
            callback: GetValidPurchasesWithSimpleDataCallback<in RenteRoMobileShopPurchaseWithSimpleProductData>,
        ) {
            val result = runCatching { getValidPurchasesWithSimpleProductData(context) }
            withContext(Dispatchers.Main) {
                result.onSuccess { callback.onResult(it) }.onFailure { callback.onError(it) }
            }
        }

        // Coroutine-based code below
        internal suspend fun getValidPurchasesWithSimpleProductData(context: Context): Collection<RenteRoMobileShopPurchaseWithSimpleProductData> {
            val validPurchases: MutableList<RenteRoMobileShopPurchaseWithSimpleProductData> = mutableListOf<RenteRoMobileShopPurchaseWithSimpleProductData>()
            val unexpiredTickets = getUnexpiredTickets(context)

            for (ticketMeta in unexpiredTickets) {
                val entry = PurchaseWithSimpleProductData()
                fillTicketData(entry, ticketMeta)
                val rebuyAction = ticketMeta.rebuyNextAction
                // Without a cart product the entry keeps only ticket fields, and no preset lookup
                // is made.
                if (rebuyAction != null && rebuyAction.cartProduct != null) {
                    val cartProduct = rebuyAction.cartProduct

                    // Gets an empty string when no preset matches; presets are reloaded for every
                    // ticket in this loop.
                    entry.tmsIdentifier = getProductPresetIdentifierByCartProduct(context, cartProduct)

                    fillBaseData(entry, cartProduct, ticketMeta)
                }
                validPurchases.add(entry)
            }
            return validPurchases
        }

        internal suspend fun getValidPurchasesWithProductData(context: Context): Collection<RenteRoMobileShopPurchaseWithProductData> {
            val cartProductRepository = MainComponentLocator.getMainComponent(context).productRepository
            var product: BaseProduct?

            val validPurchases: MutableList<RenteRoMobileShopPurchaseWithProductData> = ArrayList<RenteRoMobileShopPurchaseWithProductData>()
            val unexpiredTickets = getUnexpiredTickets(context)
            for (ticketMeta in unexpiredTickets) {
                val entry = PurchaseWithProductData()
                fillTicketData(entry, ticketMeta)
                val rebuyAction = ticketMeta.rebuyNextAction
                // Entries are added even when this check fails, so the returned collection has
                // exactly one entry per unexpired ticket.
                if (rebuyAction != null && rebuyAction.cartProduct != null) {
                    val cartProduct = rebuyAction.cartProduct
                    fillBaseData(entry, cartProduct, ticketMeta)

                    val productIdentifier = cartProduct.productIdentifier
                    // If the repository finds no product, the product identifier and sub-product
                    // identifiers stay unset, but the base data filled above remains.
                    product = cartProductRepository.getProductByIdentifier(productIdentifier)

                    if (product != null) {
                        entry.tmsProductIdentifier = product.ticketMatchingName
                        fillSubProducts(entry, cartProduct, cartProductRepository, product)
                    }
                }
                validPurchases.add(entry)
            }
            return validPurchases
        }

        private suspend fun fillSubProducts(productData: ProductData, cartProduct: CartProduct, cartProductRepository: ProductRepository, mProduct: BaseProduct) {
            // A null sub-product map is treated as empty, which leaves the tariff and comfort
            // identifiers untouched.
            val subProducts = cartProduct.subProducts ?: mapOf()

            for (entry in subProducts.entries) {
                val product =
                    cartProductRepository.getProductByIdentifier(entry.value.productIdentifier)
                var matchingProductType: BaseLayoutField? = null
                // The loop does not break, so if several layout fields share the key's name, the
                // last one decides the role.
                for (field in mProduct.subProductFields) {
                    if (field.name == entry.key) {
                        matchingProductType = field
                    }
                }
                if (matchingProductType != null) {
                    // Roles other than the three constants are ignored. An unknown sub-product
                    // writes null here. With several tariff sub-products, the one met last in map
                    // iteration wins.
                    when (matchingProductType.role) {
                        ROLE_TARIFF_GROUP, ROLE_TARIFF_LEVEL -> {
                            productData.tmsTariffLevelIdentifier = product?.ticketMatchingName
                        }
                        ROLE_COMFORT_LEVEL -> {
                            productData.tmsComfortLevelIdentifier = product?.ticketMatchingName
                        }
                    }
                }
            }
        }

        private fun fillBaseData(
            barcodeContentData: BaseProductData,
            cartProduct: CartProduct,
            ticketMeta: BaseTicketMeta,
        ) {
            // Runs after fillTicketData, so this is the last write of validity begin for entries
            // that have a cart product.
            barcodeContentData.setTMSValidityBegin(ticketMeta.validityBegin)
            barcodeContentData.tmsPrice = ticketMeta.price
            barcodeContentData.tmsCurrency = ticketMeta.currency
            barcodeContentData.tmsTariffZoneIdentifiers = cartProduct.zones
            barcodeContentData.tmsQuantity = QUANTITY_DEFAULT
            // Each absent location leaves its field unset; present ones are wrapped one by one in
            // ShopLocation.
            if (cartProduct.startLocation != null) {
                barcodeContentData.tmsStartLocation = ShopLocation(cartProduct.startLocation!!)
            }

            // A null list leaves via locations unset, while an empty list sets an empty one.
            if (cartProduct.viaLocations != null) {
                val baseLocations = ArrayList<RenteRoMobileShopLocation>()
                for (baseLocation in cartProduct.viaLocations) {
                    baseLocations.add(ShopLocation(baseLocation))
                }
                barcodeContentData.tmsViaLocations = baseLocations
            }

            if (cartProduct.destinationLocation != null) {
                barcodeContentData.tmsDestinationLocation =
                    ShopLocation(cartProduct.destinationLocation!!)
            }
        }

        private fun fillTicketData(
            barcodeContentData: TicketDataSettable,
            ticketMeta: BaseTicketMeta,
        ) {
            barcodeContentData.setTMSTicketName(ticketMeta.title)
            barcodeContentData.setTMSPurchaseId(ticketMeta.purchaseId)
            // Both timestamps go through the Date(long) constructor, which treats them as
            // milliseconds since the epoch.
            barcodeContentData.setTMSValidityBegin(Date(ticketMeta.validityBegin))
            barcodeContentData.setTMSValidityEnd(Date(ticketMeta.validityEnd))
            barcodeContentData.setTMSDescription(ticketMeta.description)
        }

        private suspend fun getUnexpiredTickets(context: Context): List<BaseTicketMeta> {
            val mainComponent = MainComponentLocator.getMainComponent(context)
            return mainComponent.ticketMetaRepository.getUnexpiredTickets()
        }

        /**
         * Takes a cart product of a ticket and tries to find a product preset which has the same product and the same subproducts.
         *
         * @param cartProduct The cart product of a ticket.
         * @return The identifier of the first matching product preset or an empty string.
         */
        private fun getProductPresetIdentifierByCartProduct(
            context: Context,
            cartProduct: CartProduct,
        ): String {
            // The first preset, in repository order, with the same product identifier and matching
            // sub-products is returned. Example: two presets for product P, where only the second
            // has sub-products the ticket also has, gives the second preset's identifier.
            val productPresets = ProductPresetRepositoryWrapper(context).all
            for (productPreset in productPresets) {
                val presetCartProduct = productPreset.cartProduct
                if (presetCartProduct.productIdentifier == cartProduct.productIdentifier) {
                    // A preset without sub-products gets an empty map, which isSubproductMatch
                    // rejects, so such presets never match.
                    val subproducts: Map<String, CartProduct> = presetCartProduct.subProducts ?: mapOf()
                    if (isSubproductMatch(cartProduct, subproducts)) {
                        return productPreset.identifier
                    }
                }
            }
            return ""
        }

        /**
         * Check if all products in the subproducts map are set in the products map.
         * An empty subproducts map never matches.
         *
         * @param product     The product object from the ticket.
         * @param subproducts The Map object from the complex ProductPreset. The main information here are the identifiers of the cartproducts within the subproducts.
         * @return True if this object matches to the other one.
         */
        private fun isSubproductMatch(
            product: CartProduct,
            subproducts: Map<String, CartProduct>,
        ): Boolean {
            // Starting at false is what makes an empty preset map return false: the loop body
            // never runs.
            var areAllProductsEqual = false
            val productSubproducts: Map<String, CartProduct>? = product.subProducts

            for ((key, value1) in subproducts) {
                // A ticket without sub-products, or without one of the preset's keys, fails at
                // once.
                if (productSubproducts == null || !productSubproducts.containsKey(key)) {
                    areAllProductsEqual = false
                    break
                }
                try {
                    val productSubproduct =
                        productSubproducts.get(key)
                    // Only product identifiers are compared, and extra ticket keys are ignored.
                    // Example: preset {a: X, b: Y} against ticket {a: X, b: Y, c: Z} gives true;
                    // against ticket {a: X} it stops at b with false.
                    if (productSubproduct?.productIdentifier == value1.productIdentifier) {
                        areAllProductsEqual = true
                    } else {
                        areAllProductsEqual = false
                        break
                    }
                } catch (ignore: JsonSyntaxException) {
                    areAllProductsEqual = false
                    break
                } catch (ignore: IllegalStateException) {
                    areAllProductsEqual = false
                    break
                }
            }
            return areAllProductsEqual
        }
    }
}
