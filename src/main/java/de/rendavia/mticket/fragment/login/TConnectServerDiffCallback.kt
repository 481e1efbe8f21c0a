package de.rendavia.mticket.fragment.login

import androidx.recyclerview.widget.DiffUtil

/**
 * Servers are the same item when their ids match and unchanged when server and icon match too.
 */
class TConnectServerDiffCallback : DiffUtil.ItemCallback<TConnectDisplayItem>() {
    override fun areItemsTheSame(oldItem: TConnectDisplayItem, newItem: TConnectDisplayItem) =
        oldItem.tConnectServer.id == newItem.tConnectServer.id

    override fun areContentsTheSame(oldItem: TConnectDisplayItem, newItem: TConnectDisplayItem) = oldItem == newItem
}
