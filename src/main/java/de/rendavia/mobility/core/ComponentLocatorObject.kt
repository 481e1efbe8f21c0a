package de.rendavia.mobility.core

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * The default [ComponentGetter]: the host registers a provider for each component class at its
 * start, and screens look the components up by class.
 */
object ComponentLocator : ComponentGetter {

    private val providers = ConcurrentHashMap<Class<*>, (Context) -> Any>()

    fun <T : Any> setComponentProvider(componentClass: Class<T>, provider: (Context) -> T) {
        providers[componentClass] = provider
    }

    override fun <T : Any> getComponent(context: Context, componentClass: Class<T>): T {
        val provider = providers[componentClass]
            ?: throw IllegalStateException("No provider registered for ${componentClass.name}")
        return componentClass.cast(provider(context))!!
    }
}
