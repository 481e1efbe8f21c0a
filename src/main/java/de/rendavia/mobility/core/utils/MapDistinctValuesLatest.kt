package de.rendavia.mobility.core.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/**
 * Maps the values of a resource flow with [transform], which runs again only when the value
 * differs by [compare] from the last one mapped; a new value cancels a transform still running.
 * With [keepValueWhileLoading], a loading resource without value carries the last mapped value.
 */
fun <T, R> Flow<Resource<T>>.mapDistinctValuesLatest(
    compare: (T, T) -> Boolean = { a, b -> a == b },
    keepValueWhileLoading: Boolean = false,
    transform: suspend (T?) -> R,
): Flow<Resource<R>> = flow {
    var last: Pair<T?, R>? = null
    emitAll(
        this@mapDistinctValuesLatest.transformLatest { resource ->
            val value = resource.value
            val cached = last
            val mapped: R? = when {
                value == null && resource !is Resource.Success -> null
                cached != null && sameValue(cached.first, value, compare) -> cached.second
                else -> transform(value).also { last = value to it }
            }
            when (resource) {
                is Resource.Success -> emit(Resource.success(mapped as R))
                is Resource.Error -> emit(Resource.error(resource.throwable, mapped))
                is Resource.Loading -> emit(Resource.loading(mapped ?: if (keepValueWhileLoading) last?.second else null))
            }
        },
    )
}

private fun <T> sameValue(a: T?, b: T?, compare: (T, T) -> Boolean): Boolean =
    if (a == null || b == null) a == null && b == null else compare(a, b)
