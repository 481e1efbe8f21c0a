package de.rendavia.mticket.di.core

import android.content.Context
import de.rendavia.mobility.core.ComponentLocator

/**
 * The shop's view of the app-wide [ComponentLocator]: the shop registers its components there, so
 * the mobility screens, which look them up through [ComponentLocator], find the same providers.
 */
object MobileShopComponentLocator {

    fun <T : Any> setComponentProvider(component: Class<T>, componentProvider: (Context) -> T) {
        ComponentLocator.setComponentProvider(component, componentProvider)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getComponent(context: Context, component: Class<T>): T =
        ComponentLocator.getComponent(context, component as Class<Any>) as T
}
