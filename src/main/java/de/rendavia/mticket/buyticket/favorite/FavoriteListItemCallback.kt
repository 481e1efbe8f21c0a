package de.rendavia.mticket.buyticket.favorite

import de.rendavia.mticket.model.product.BaseFavorite

/**
 * Receives a click on a favorite of the list.
 */
fun interface FavoriteListItemCallback {
    fun onClick(favorite: BaseFavorite)
}
