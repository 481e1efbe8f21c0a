/*
 * Holds a product row: a title, an optional drawable icon resource and optional plain end text.
 */
package de.rendavia.mobility.subscription.ui.models

import androidx.annotation.DrawableRes
import de.rendavia.mobility.core.ui.DisplayableText

data class ProductItem(
    @DrawableRes
    val icon: Int? = null,
    val title: DisplayableText,
    val endText: String?,
)
