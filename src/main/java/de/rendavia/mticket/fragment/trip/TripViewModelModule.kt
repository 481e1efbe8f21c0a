package de.rendavia.mticket.fragment.trip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Module
import dagger.assisted.AssistedFactory

/**
 * The assisted factory of the trip screen's view model, which is built for one trip.
 */
@Module
interface TripViewModelModule {

    @AssistedFactory
    interface TripFragmentViewModelFactory {
        fun create(tripDatabaseId: Long): TripFragmentViewModel
    }

    companion object {
        fun provideFactory(factory: TripFragmentViewModelFactory, tripDatabaseId: Long): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = factory.create(tripDatabaseId) as T
            }
    }
}
