package de.rendavia.mticket.fragment.trip

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * The tickets of one trip.
 */
class TripFragmentViewModel @AssistedInject constructor(
    @Assisted tripDatabaseId: Long,
    connectTripWithTicketMetaUseCase: ConnectTripWithTicketMetaUseCaseImpl,
) : ViewModel() {
    val elements: LiveData<List<TripTicketListElement>> =
        connectTripWithTicketMetaUseCase.getTripTicketList(tripDatabaseId).asLiveData()
}
