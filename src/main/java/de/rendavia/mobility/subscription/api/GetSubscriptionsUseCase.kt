package de.rendavia.mobility.subscription.api

import de.rendavia.mobility.core.utils.Resource
import kotlinx.coroutines.flow.Flow

interface GetSubscriptionsUseCase {
    /** The customer's subscriptions; a new list follows each [refreshSubscriptions]. */
    fun getSubscriptions(): Flow<Resource<List<Subscription>>>

    fun refreshSubscriptions()
}
