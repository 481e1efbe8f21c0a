/*
 * Builds the one MobileShopLibrary on the first initialize call using a replaceable factory, then
 * returns that same instance on every later call. The @Volatile flag and the lock form a
 * double-checked guard, so only one thread runs the factory and initialize.
 */
package de.rendavia.mticket.internal

import android.content.Context

internal object MobileShopLibraryFactory {
    @Volatile
    private var isInitialized = false
    private lateinit var mobileShopLibrary: MobileShopLibrary

    private val initLock = Any()

    // The created library provides itself as the MobileShopLibrary component.
    private val defaultMobileShopLibraryFactory: () -> MobileShopLibrary = {
        lateinit var mobileShopLibrary: MobileShopLibraryImpl

        MobileShopLibrary.create { mobileShopLibrary }.also {
            mobileShopLibrary = it as MobileShopLibraryImpl
        }
    }

    /**
     * Must be replaced before the first initialize call, because once the library is stored this
     * factory is never called again.
     */
    var mobileShopLibraryFactory: () -> MobileShopLibrary = defaultMobileShopLibraryFactory

    fun initialize(context: Context): MobileShopLibrary {
        if (!isInitialized) {
            synchronized(initLock) {
                if (!isInitialized) {
                    mobileShopLibrary = mobileShopLibraryFactory()
                    mobileShopLibrary.initialize(context)
                    // Set only after initialize returns, so if the factory or initialize throws,
                    // the next call tries again from scratch.
                    isInitialized = true
                }
            }
        }
        return mobileShopLibrary
    }
}
