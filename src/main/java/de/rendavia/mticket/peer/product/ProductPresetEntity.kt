package de.rendavia.mticket.peer.product

/**
 * A product preset: its identifier and the preset cart product as JSON.
 */
data class ProductPresetEntity(
    val identifier: String,
    val cartProduct: String,
)
