package de.rendavia.mticket

import de.rendavia.mticket.model.product.BaseLayoutField
import de.rendavia.mticket.model.product.BaseProduct

/**
 * Immutable value holding a layout field together with a sub-product; equality compares both.
 */
data class SubProductMatchResult(val layoutField: BaseLayoutField, val subProduct: BaseProduct)
