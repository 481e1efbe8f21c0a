/*
 * Feeds the recent-locations list: each list the repository emits is sorted and deduplicated, then
 * exposed as LiveData.
 */
package de.rendavia.mticket.fragment.location

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import de.rendavia.mticket.model.location.BaseLocation
import javax.inject.Inject
import kotlinx.coroutines.flow.map

/**
 * The recent locations, newest first, each once.
 */
class LocationViewModel @Inject constructor(
    locationRepository: LocationRepository,
) : ViewModel() {
    /**
     * Sorting first makes distinctBy keep each id's newest entry. A location without an id is
     * keyed by its completeName.
     */
    val locations: LiveData<List<BaseLocation>> = locationRepository.getAll()
        .map { locations -> locations.sortedByDescending { it.time }.distinctBy { it.id ?: it.completeName } }
        .asLiveData()
}
