/*
 * Converts between the server's ProductDto, the stored BaseProductEntity row and the app's
 * BaseProduct. On write, each DTO becomes a row keyed by the identifier's serializedJsonString,
 * with layout blocks and next action encoded as kotlinx JSON. On read, the identifier is parsed
 * back with Gson, the blocks and next action are decoded with kotlinx, and the setters fill a
 * BaseProduct. Lookups by identifier and the view list match rows on that same key string.
 */
package de.rendavia.mticket.buyticket.product

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.product.dto.NextActionDto
import de.rendavia.mobileservice.product.dto.ProductDto
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.model.product.BaseLayoutBlock
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.BaseProductDao
import de.rendavia.mticket.model.product.BaseProductEntity
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.product.category_tree.app_models.NextAction
import io.ktor.serialization.kotlinx.json.DefaultJson
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString

/**
 * Stores each product with its layout blocks and next action as the server's JSON, and builds
 * the app's [BaseProduct] from them when read. The sale period is judged by the callers at
 * network time ([networkTimeUtils]); the catalogue keeps every product the server sent.
 */
class ProductRepositoryImpl @Inject constructor(
    private val productDao: BaseProductDao,
    @Suppress("unused") private val networkTimeUtils: NetworkTimeUtils,
) : ProductRepository {

    /**
     * All DTOs are mapped before the delete. An exception while mapping, such as one from encoding
     * the blocks, therefore leaves the stored catalogue as it was.
     */
    override suspend fun replaceAllDto(products: List<ProductDto>) {
        val entities = products.map { it.toEntity() }
        productDao.deleteAll()
        // The table was emptied first, so products missing from the new list are gone afterwards,
        // and an empty list leaves an empty catalogue.
        productDao.insertAll(entities)
    }

    override suspend fun deleteAll() = productDao.deleteAll()

    /**
     * The key is built the same way toEntity built the stored one, so two identifiers match only
     * when their serialized JSON is identical.
     */
    override suspend fun getProductByIdentifier(productIdentifier: ProductIdentifier): BaseProduct? =
        productDao.getByProductIdentifier(productIdentifier.serializedJsonString)?.toModel()

    /**
     * Reads every row and scans them in memory; the first exact match wins. A DTO without a
     * matching name was stored with an empty one, so an empty argument can find such a product.
     */
    override suspend fun getProductByTicketMatchingName(ticketMatchingName: String): BaseProduct? =
        productDao.getAll().firstOrNull { it.ticketMatchingName == ticketMatchingName }?.toModel()

    override fun getProductViewList(productIdentifiers: List<ProductIdentifier>): Flow<List<BaseProduct>> {
        // distinct drops repeated keys, so a request for [a, b, a] yields at most [a, b], in order
        // of first appearance.
        val keys = productIdentifiers.map { it.serializedJsonString }.distinct()
        return productDao.getAllAsFlow().map { entities ->
            val byKey = entities.associateBy { it.productIdentifier }
            // Keys without a stored row are skipped: for [a, b, c] with b missing, the list is [a,
            // c].
            keys.mapNotNull { byKey[it]?.toModel() }
        }
    }

    /**
     * Missing texts and currency become empty strings, while the HTML description, sale dates and
     * price may stay null. processChangeRelation is written as null.
     */
    private fun ProductDto.toEntity() = BaseProductEntity(
        productIdentifier = ProductIdentifier.fromDto(identifier).serializedJsonString,
        ticketName = ticketName.orEmpty(),
        ticketMatchingName = ticketMatchingName.orEmpty(),
        ticketDescription = ticketDescription.orEmpty(),
        ticketDescriptionHtml = ticketDescriptionHtml,
        saleDateFrom = saleDateFrom?.toEpochMillis(),
        saleDateTo = saleDateTo?.toEpochMillis(),
        anonymous = anonymous,
        unsaleable = isUnsaleable,
        instantValidityHint = instantlyValidityHint,
        divergentPriceHint = divergentPriceHint,
        purchasableViaTimetable = purchasableViaTimetable,
        externalId = externalId,
        storableAsFavorite = storableAsFavorite,
        processChangeRelation = null,
        needsAuthentication = needsAuthentication,
        semesterType = semesterType,
        startingPrice = startingPrice?.toPlainString(),
        currency = currency.orEmpty(),
        blocks = DefaultJson.encodeToString(layoutBlocks),
        nextAction = DefaultJson.encodeToString(nextAction),
        ticketSecurityEnabled = ticketSecurityEnabled,
        ticketSecurityFallback = ticketSecurityFallback,
    )

    private fun BaseProductEntity.toModel() = BaseProduct().also { product ->
        product.setProductIdentifier(GsonUtils.getGson().fromJson(productIdentifier, ProductIdentifier::class.java))
        product.setTicketName(ticketName)
        product.setTicketMatchingName(ticketMatchingName)
        product.setTicketDescription(ticketDescription)
        product.setTicketDescriptionHtml(ticketDescriptionHtml)
        product.setSaleDateFrom(saleDateFrom?.let { Date(it) })
        product.setSaleDateTo(saleDateTo?.let { Date(it) })
        product.setLayoutBlocks(DefaultJson.decodeFromString<List<LayoutBlockDto>>(blocks).map { BaseLayoutBlock.fromDto(it) })
        product.setAnonymous(anonymous)
        product.setUnsaleable(unsaleable)
        product.setInstantlyValidityHint(instantValidityHint)
        product.setDivergentPriceHint(divergentPriceHint)
        product.setPurchasableViaTimetable(purchasableViaTimetable)
        product.setExternalId(externalId)
        product.setStorableAsFavorite(storableAsFavorite)
        product.setNeedsAuthentication(needsAuthentication)
        product.setSemesterType(semesterType)
        // The price was stored with toPlainString, so a value like 1E+1 is kept as 10 rather than
        // in exponent form.
        product.setStartingPriceString(startingPrice)
        product.setCurrency(currency)
        // The next action is decoded as a nullable type, so one stored as the JSON null becomes
        // null here.
        product.setNextAction(DefaultJson.decodeFromString<NextActionDto?>(nextAction)?.let { NextAction.fromDto(it) })
        product.setTicketSecurityEnabled(ticketSecurityEnabled)
        product.setTicketSecurityFallback(ticketSecurityFallback)
    }

    // The server's times are local times of the device's zone.
    private fun LocalDateTime.toEpochMillis() = atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
