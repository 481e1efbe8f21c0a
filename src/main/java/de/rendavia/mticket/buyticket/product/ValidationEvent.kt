/*
 * Pairs a validation outcome kind with the cart context it applies to.
 */
package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.fragment.context.CartContext

data class ValidationEvent(
    val type: ValidationEventType,
    val cartContext: CartContext,
)
