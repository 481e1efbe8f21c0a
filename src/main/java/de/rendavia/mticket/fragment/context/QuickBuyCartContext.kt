package de.rendavia.mticket.fragment.context

/**
 * The cart context of a quick checkout, which only lives as long as the product screen.
 */
class QuickBuyCartContext(override var cartContext: CartContext) : CartContextProvider
