package de.rendavia.mticket.buyticket.product

/**
 * Told how saving a favourite from the product screen ended.
 */
interface FavoriteSavedCallback {

    /**
     * @param resultCode [FavoriteManager.RESULT_SAVED], [FavoriteManager.RESULT_ERROR] or
     * [FavoriteManager.RESULT_NAME_EXISTS]
     */
    fun onFavoriteSaved(resultCode: Int)
}
