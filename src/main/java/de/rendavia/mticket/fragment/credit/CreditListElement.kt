/*
 * One list row: a credit, its optional base product, and whether that product is in the category
 * tree.
 */
package de.rendavia.mticket.fragment.credit

import de.rendavia.mticket.model.credit.CreditInfo
import de.rendavia.mticket.model.product.BaseProduct

data class CreditListElement(
    val creditInfo: CreditInfo,
    val baseProduct: BaseProduct?,
    val existsInCategoryTree: Boolean
)
