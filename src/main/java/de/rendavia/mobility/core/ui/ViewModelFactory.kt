/*
 * Resolves a requested view model class against two multibound maps. Factories that need a
 * SavedStateHandle are tried first, then plain providers, and a class bound in neither map fails
 * with IllegalArgumentException. The assisted Factory takes the owner and default arguments at the
 * call site, while the injector fills in both maps.
 */
package de.rendavia.mobility.core.ui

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
 * Creates the view models bound in a component, either plain or from a
 * [SavedStateViewModelFactory] that gets the handle of [owner].
 */
class ViewModelFactory @AssistedInject constructor(
    @Assisted owner: SavedStateRegistryOwner,
    @Assisted defaultArgs: Bundle?,
    private val viewModels: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>,
    private val savedStateViewModels: Map<Class<out ViewModel>, @JvmSuppressWildcards SavedStateViewModelFactory<*>>,
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // A class bound in both maps is always built from its saved-state factory. The handle is
        // the one AbstractSavedStateViewModelFactory prepared for this key.
        savedStateViewModels[modelClass]?.let { return it.create(handle) as T }
        // The cast is unchecked because the map values are typed only as ViewModel. A wrong
        // binding surfaces as a ClassCastException at the caller.
        viewModels[modelClass]?.let { return it.get() as T }
        throw IllegalArgumentException("No view model bound for ${modelClass.name}")
    }

    @AssistedFactory
    interface Factory {
        /**
         * defaultArgs may be left out, which passes null.
         */
        fun create(owner: SavedStateRegistryOwner, defaultArgs: Bundle? = null): ViewModelFactory
    }
}
