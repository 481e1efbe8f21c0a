/*
 * Holds a saved favorite's id, name and product identifier, plus optional product, summary and
 * next-action fields.
 */
package de.rendavia.mticket.buyticket.favorite

data class BaseFavoriteEntity(
    val id: Int,
    val favoriteName: String,
    val productIdentifier: String,
    val productRef: String?,
    val productPath: String?,
    val favoriteFieldSummary: String?,
    val nextActionType: String?,
    val nextAction: String?,
)
