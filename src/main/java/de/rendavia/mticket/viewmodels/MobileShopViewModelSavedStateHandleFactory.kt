/*
 * Creates view models for one saved-state owner, combining two injected maps with an owner and
 * default arguments supplied at call time through the assisted Factory. The AndroidX base class
 * hands create a SavedStateHandle for the key. create tries the saved-state factories first and
 * falls back to the plain providers.
 */
package de.rendavia.mticket.viewmodels

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import javax.inject.Provider

/**
 * Creates view models for one screen: those with a [SavedStateViewModelFactory] get the screen's
 * [SavedStateHandle] (filled with its arguments), the others come from the plain map.
 */
class MobileShopViewModelSavedStateHandleFactory @AssistedInject constructor(
    private val viewModels: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>,
    private val savedStateFactories: Map<Class<out ViewModel>, @JvmSuppressWildcards SavedStateViewModelFactory<*>>,
    @Assisted owner: SavedStateRegistryOwner,
    @Assisted defaultArgs: Bundle?,
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // Both lookups need the exact class; unlike MobileShopViewModelFactory there is no
        // subclass fallback, and a class found in neither map throws.
        savedStateFactories[modelClass]?.let { return it.create(handle) as T }
        val provider = viewModels[modelClass]
            ?: throw IllegalArgumentException("unknown view model class $modelClass")
        return provider.get() as T
    }

    @AssistedFactory
    interface Factory {
        /**
         * The maps come from the graph; only owner and defaultArgs are given by the caller.
         */
        fun create(owner: SavedStateRegistryOwner, defaultArgs: Bundle?): MobileShopViewModelSavedStateHandleFactory
    }
}
