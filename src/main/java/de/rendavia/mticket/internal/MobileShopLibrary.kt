package de.rendavia.mticket.internal

import android.content.Context
import de.rendavia.mticket.di.product.DaggerMainComponent

/**
 * This interface represents the app integration facade of the MobileShop.
 */
interface MobileShopLibrary {
    /**
     * Initializes the library with the given [context].
     */
    fun initialize(context: Context)

    companion object {
        /**
         * Creates an instance of this library and registers the component providers.
         *
         * A custom [mobileShopLibraryProvider] can be used to replace the [MobileShopLibrary]
         * returned by the component locator, e.g. for tests. To replace the created library
         * itself, set [MobileShopLibraryFactory.mobileShopLibraryFactory] before the factory
         * is initialized.
         */
        @JvmStatic
        fun create(mobileShopLibraryProvider: ((Context) -> MobileShopLibrary)? = null): MobileShopLibrary {
            // Registers the locator providers on every call, so each create replaces those set by
            // an earlier one. A custom provider must return a MobileShopLibraryImpl for the
            // derived components to resolve.
            MobileShopLibraryImpl.staticSetup(mobileShopLibraryProvider)
            return MobileShopLibraryImpl(
                DaggerMainComponent::factory,
            )
        }
    }
}
