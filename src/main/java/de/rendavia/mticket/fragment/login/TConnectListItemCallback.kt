package de.rendavia.mticket.fragment.login

/**
 * A tap on a server of the TConnect server list.
 */
fun interface TConnectListItemCallback {
    fun onClick(item: TConnectDisplayItem)
}
