package de.rendavia.mticket.fragment.context

/**
 * Gives the cart context a purchase runs on: the global one of the checkout or the one of a
 * quick checkout on the product screen.
 */
interface CartContextProvider {
    var cartContext: CartContext
}
