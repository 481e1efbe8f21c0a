package de.rendavia.mticket.buyticket.favorite

import android.content.Context
import de.rendavia.mticket.buyticket.product.FavoriteManager
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves favourites for the product screen, answering on the main thread with one of the
 * [FavoriteManager] result codes.
 */
class FavoriteRepositoryWrapperImpl @Inject constructor(
    @Suppress("UNUSED_PARAMETER") context: Context,
) {

    @Inject
    lateinit var favoriteRepository: FavoriteRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    /**
     * Saves the favourite under its name. Another favourite with that name is replaced when
     * [replaceExisting] is set; otherwise the name is reported as taken.
     */
    fun saveFavorite(favorite: BaseFavorite, replaceExisting: Boolean, callback: (Int) -> Unit) {
        CoroutineScope(coDispatchers.io).launch {
            val result = try {
                val sameName = favoriteRepository.getAll().firstOrNull { it.favoriteName == favorite.favoriteName }
                when {
                    sameName == null -> {
                        favoriteRepository.insert(favorite)
                        FavoriteManager.RESULT_SAVED
                    }
                    replaceExisting -> {
                        favorite.setFavoriteId(sameName.favoriteId)
                        favoriteRepository.insert(favorite)
                        FavoriteManager.RESULT_SAVED
                    }
                    else -> FavoriteManager.RESULT_NAME_EXISTS
                }
            } catch (e: Exception) {
                LogCat.stackTrace(TAG, e)
                FavoriteManager.RESULT_ERROR
            }
            withContext(coDispatchers.main) { callback(result) }
        }
    }

    private companion object {
        const val TAG = "FavoriteRepositoryWrapper"
    }
}
