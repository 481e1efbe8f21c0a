package de.rendavia.mobility.core

import android.content.Context

@JvmInline
value class ComponentProviderBuilder<out T : Any> private constructor(
    val componentClass: Class<T>
) {

    /**
     * Registers a provider for [R] that is built from the component of type [T].
     */
    inline fun <reified R : Any> provide(crossinline provider: T.() -> R) {
        // Each request for R looks up the T component anew with the caller's context, then applies
        // the provider.
        ComponentLocator.setComponentProvider(R::class.java) { context: Context ->
            provider(ComponentLocator.getComponent(context, componentClass))
        }
    }
}
