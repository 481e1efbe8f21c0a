package de.rendavia.mticket.di.product

import android.content.Context
import de.rendavia.mticket.di.core.MobileShopComponentLocator

/**
 * Gives the shop's [MainComponent], which the library registers on its creation.
 */
object MainComponentLocator {

    @JvmStatic
    fun getMainComponent(context: Context): MainComponent =
        MobileShopComponentLocator.getComponent(context, MainComponent::class.java)
}
