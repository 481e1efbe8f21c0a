/*
 * Shows tconnect servers as bordered list items and passes taps on to a callback. ListAdapter
 * compares submitted TConnectDisplayItem lists using TConnectServerDiffCallback.
 * onCreateViewHolder builds each holder through the companion factory and hands it the click
 * callback as a lambda. onBindViewHolder then fills that holder with the item at its position.
 */
package de.rendavia.mticket.fragment.login

import android.graphics.drawable.Drawable
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import de.rentero.mobile.android.R

import eos.uptrade.ui_components.EosUiListItem

internal class TConnectServerListAdapter(private val onClick: TConnectListItemCallback)
    : ListAdapter<TConnectDisplayItem, RecyclerView.ViewHolder>(TConnectServerDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TConnectServerViewHolder.from(parent) { item -> onClick.onClick(item) }
    }


    /**
     * The cast holds because onCreateViewHolder only ever creates TConnectServerViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TConnectServerViewHolder).bind(getItem(position))
    }

    private class TConnectServerViewHolder(
            private val view: EosUiListItem,
            private val onClick: (TConnectDisplayItem) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        fun bind(item: TConnectDisplayItem) {
            // Fall back to the default person icon when no drawable was preloaded
            val drawable: Drawable? = item.drawable ?: ContextCompat
                    .getDrawable(view.context, R.drawable.eos_ui_ic_person)

            // The left icon view may be null, so the icon is set only when it exists. When it is
            // set, it replaces the ticket icon from from with the item's drawable or the person
            // icon.
            if (view.leftIconView != null) {
                view.leftIconView!!.iconDrawable = drawable
            }
            view.headlineText = item.tConnectServer.label
            // Each bind sets a new listener, so a recycled view reports the item it now shows.
            view.setOnClickListener {
                onClick(item)
            }
        }

        companion object {
            fun from(
                    parent: ViewGroup,
                    onClick: (TConnectDisplayItem) -> Unit
            ): TConnectServerViewHolder {
                // Each item view is built in code with the icon-label style attribute.
                val view = EosUiListItem(parent.context, null, R.attr.eosUiListItemIconLabelStyle).also {
                    it.hasBorder = true
                    it.leftIconView?.setIconDrawableRes(R.drawable.eos_ui_ic_ticket)

                    val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                    val horizontal = parent.context.resources.getDimension(
                            R.dimen.eos_ms_eos_default_list_item_margin_horizontal).toInt()
                    val vertical = parent.context.resources.getDimension(
                            R.dimen.eos_ms_eos_default_list_item_margin_vertical).toInt()
                    // Horizontal margins go on both sides, but the vertical margin is only below,
                    // so items are spaced with no gap above the first.
                    layoutParams.setMargins(horizontal, 0, horizontal, vertical)
                    it.layoutParams = layoutParams
                }

                return TConnectServerViewHolder(view, onClick)
            }
        }
    }
}
