package de.rendavia.mticket.fragment.login

import android.graphics.drawable.Drawable

import de.rendavia.mticket.model.tconnect.TConnectServer

/**
 * Data holder for displaying a list of tconnect servers
 *
 * @property tConnectServer Wrapped tconnect server
 * @property drawable Preloaded icon, or null to show the default icon
 */
data class TConnectDisplayItem(
        val tConnectServer: TConnectServer,
        val drawable: Drawable?
)
