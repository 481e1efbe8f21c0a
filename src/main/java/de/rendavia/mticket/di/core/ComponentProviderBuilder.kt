/*
 * Binds a type R to a factory that derives it from the component of the wrapped class.
 */
package de.rendavia.mticket.di.core

@JvmInline
value class ComponentProviderBuilder<T>(val componentClass: Class<T>) {
    inline fun <reified R : Any> provide(noinline provider: (T) -> R) {
        MobileShopComponentLocator.setComponentProvider(R::class.java) { context ->
            provider(MobileShopComponentLocator.getComponent(context, componentClass))
        }
    }
}
