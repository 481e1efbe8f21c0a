package de.rendavia.mticket.fragment.context

import android.content.Context
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds the global cart context of the checkout (product screen, summary, payment list, login)
 * for the lifetime of the process.
 */
@Singleton
class CartContextStorage @Inject constructor(
    private val context: Context,
    private val sharedPrefsWrapper: SharedPrefsWrapper,
) : CartContextProvider {
    override var cartContext: CartContext = CartContext()
}
