/*
 * Declares the assisted factory Dagger implements for BackendListViewModel and adapts it to the
 * lifecycle ViewModelProvider.Factory, so the fragment can supply the active backend key when the
 * view model is made.
 */
package de.rendavia.mticket.fragment.backend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Module
import dagger.assisted.AssistedFactory

/**
 * The assisted factory of the backend list's view model, built for the active backend.
 */
@Module
interface BackendListViewModelModule {

    @AssistedFactory
    interface BackendListViewModelFactory {
        fun create(activeBackendKey: String?): BackendListViewModel
    }

    companion object {
        /**
         * modelClass is ignored and the result always comes from the assisted factory, cast
         * unchecked to T; asking for another view model class fails with a ClassCastException
         * where the caller uses it.
         */
        fun provideFactory(factory: BackendListViewModelFactory, activeBackendKey: String?): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = factory.create(activeBackendKey) as T
            }
    }
}
