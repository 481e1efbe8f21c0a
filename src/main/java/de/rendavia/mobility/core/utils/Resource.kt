/*
 * Wraps a result in one of three states: success, error or loading. Each state can carry a value,
 * and an error also carries a throwable. Callers build instances through the companion factories.
 * They branch on them with fold, the state flags or the throwing helpers.
 */
package de.rendavia.mobility.core.utils

import java.util.NoSuchElementException

sealed class Resource<out T> {

    companion object {
        fun <T> success(value: T): Resource<T> = Success(value)

        fun <T> error(throwable: Throwable, value: T? = null): Resource<T> =
            Error(throwable, value)

        /**
         * A null value reuses one shared Loading(null) instance instead of allocating a new one.
         * Because Loading is a data class, it still equals any freshly built Loading(null).
         */
        fun <T> loading(value: T? = null): Resource<T> = if (value == null) LOADING_NULL else Loading(value)

        private val LOADING_NULL = Loading(null)

    }

    abstract val value: T?
    abstract val throwable: Throwable?

    val isSuccess: Boolean
        get() = this is Success

    val isLoading: Boolean
        get() = this is Loading

    /**
     * Does nothing for Success and Loading; only an Error rethrows its throwable.
     */
    @Throws(Throwable::class)
    fun throwOnError() {
        when {
            this is Error -> {
                throw throwable
            }
        }
    }

    /**
     * Returns [value] if it is present, otherwise throws the error's throwable,
     * or [NoSuchElementException] while loading.
     */
    fun getAnyOrThrow(): T =
        value ?: when {
            this is Success -> value
            this is Error -> throw throwable
            this is Loading -> throw NoSuchElementException()
            else -> throw NoWhenBranchMatchedException()
        }

    fun <R> fold(
        onSuccess: (T) -> R,
        onError: (Throwable) -> R,
        onLoading: (T?) -> R
    ): R {
        // No else branch is needed because Success, Error and Loading make the when over the
        // sealed class exhaustive.
        return when (this) {
            is Success -> onSuccess(value)
            is Error -> onError(throwable)
            is Loading -> onLoading(value)
        }
    }

    data class Loading<out T>(
        override val value: T? = null
    ) : Resource<T>() {
        override val throwable: Nothing? = null

        override fun toString(): String = "Resource.loading($value)"

    }

    data class Success<out T>(
        override val value: T
    ) : Resource<T>() {
        override val throwable: Nothing? = null

        override fun toString(): String = "Resource.success($value)"

    }

    data class Error<out T>(
        override val throwable: Throwable,
        override val value: T? = null
    ) : Resource<T>() {
        override fun toString(): String = "Resource.error(throwable=$throwable, value=$value)"
    }
}
