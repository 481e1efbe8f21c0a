package de.rendavia.mticket.buyticket.product

import androidx.annotation.StringRes

/**
 * What the proceed button of the product screen says, how a tap is tracked and where it leads.
 */
data class ProductProceedButtonState(
    @StringRes val text: Int,
    @StringRes val trackingText: Int,
    val proceedType: ProceedType,
)
