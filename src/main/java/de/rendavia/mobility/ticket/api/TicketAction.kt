/*
 * Pairs an action id with the resource ids of its drawable icon and string label.
 */
package de.rendavia.mobility.ticket.api

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

public data class TicketAction(
    val actionId: String,
    @DrawableRes val iconRes: Int,
    @StringRes val labelRes: Int,
)
