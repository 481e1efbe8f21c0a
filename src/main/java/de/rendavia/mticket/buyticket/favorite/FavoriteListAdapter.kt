/*
 * Shows BaseFavorite items in a RecyclerView, each as an EosUiListItem with the favorite name, a
 * summary subtitle and a ticket icon. ListAdapter diffs each submitted list with
 * BaseFavoriteDiffCallback. The adapter builds holders through the companion factory and binds the
 * item at each position. Taps go to the FavoriteListItemCallback, and long presses go to the
 * lambda with the item and its index.
 */
package de.rendavia.mticket.buyticket.favorite

import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import de.rendavia.mticket.model.SummaryResult
import de.rendavia.mticket.model.product.BaseFavorite
import de.rentero.mobile.android.R

import eos.uptrade.ui_components.EosUiListItem

class FavoriteListAdapter(
    private val onClick: FavoriteListItemCallback,
    private val onLongClick: (BaseFavorite, Int) -> Boolean
) : ListAdapter<BaseFavorite, RecyclerView.ViewHolder>(
    BaseFavoriteDiffCallback()
) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The bound reference to the callback's onClick lets the holder take a plain
        // (BaseFavorite) -> Unit function.
        return FavoriteListItemViewHolder.from(parent, onClick::onClick, onLongClick)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as FavoriteListItemViewHolder).bind(getItem(position), position)
    }

    private class FavoriteListItemViewHolder(
        private val view: EosUiListItem,
        private val onClick: (BaseFavorite) -> Unit,
        private val onLongClick: (BaseFavorite, Int) -> Boolean
    ) :
        RecyclerView.ViewHolder(view) {
        fun bind(item: BaseFavorite, position: Int) {
            view.headlineText = item.favoriteName
            val favoriteSummary: SummaryResult? = SummaryResult.fromBaseFavorite(item)
            // When fromBaseFavorite yields null, the subtitle is set to null.
            view.subtitleText = favoriteSummary?.summaryString
            view.leftIconView?.iconDrawable = ContextCompat.getDrawable(view.context, R.drawable.eos_ui_ic_ticket)
            // Listeners are set again on every bind, so a recycled row reports the item now bound
            // to it rather than its earlier one.
            view.setOnClickListener { onClick(item) }
            // The position is read at click time, so the callback gets the item's current index.
            view.setOnLongClickListener {
                // A holder no longer tied to an adapter position reports NO_POSITION (-1), so the
                // index captured at bind time is used instead. The callback's Boolean is the
                // listener's result, and true consumes the long press.
                val current = adapterPosition
                onLongClick(item, if (current != RecyclerView.NO_POSITION) current else position)
            }
        }

        companion object {
            fun from(
                parent: ViewGroup,
                onClick: (BaseFavorite) -> Unit,
                onLongClick: (BaseFavorite, Int) -> Boolean
            ): FavoriteListItemViewHolder {
                // The row is built in code with the icon-label list item style attribute instead
                // of being inflated from a layout.
                val view = EosUiListItem(parent.context, null, R.attr.eosUiListItemIconLabelStyle)
                view.id
                // Rows span the parent's width and take the height their content needs.
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                view.layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT
                )
                return FavoriteListItemViewHolder(view, onClick, onLongClick)
            }
        }
    }
}
