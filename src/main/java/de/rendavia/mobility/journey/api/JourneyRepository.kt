/*
 * Refresh and load-more return nothing, so callers observe results through the Resource-wrapped
 * Flows.
 */
package de.rendavia.mobility.journey.api

import de.rendavia.mobility.core.utils.Resource
import kotlinx.coroutines.flow.Flow

interface JourneyRepository {

    fun refreshJourneys()

    fun loadMoreJourney()

    fun getAllJourneys(): Flow<Resource<JourneyModel>>

    fun getJourneyById(journeyId: String): Flow<Resource<JourneyDetail>>
}
