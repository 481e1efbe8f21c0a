package de.rendavia.mticket.buyticket.favorite

import androidx.recyclerview.widget.DiffUtil
import de.rendavia.mticket.model.product.BaseFavorite

/**
 * Favorites are the same item when their ids match and unchanged when all their data matches too.
 */
class BaseFavoriteDiffCallback : DiffUtil.ItemCallback<BaseFavorite>() {
    override fun areItemsTheSame(oldItem: BaseFavorite, newItem: BaseFavorite) = oldItem.favoriteId == newItem.favoriteId

    override fun areContentsTheSame(oldItem: BaseFavorite, newItem: BaseFavorite) = oldItem == newItem
}
