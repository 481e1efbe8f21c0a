package de.rendavia.mobility.core.utils

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * Wraps a value that should only be handled once.
 */
class Event<T> {
    /**
     * Null once taken, and always null for the shared handled instance.
     */
    private var value: T?

    constructor(value: T) {
        this.value = value
        handled = AtomicBoolean(false)
    }

    /**
     * Only used for HANDLED. It starts out handled, so once and getValueOnce never yield a value.
     */
    private constructor() {
        this.value = null
        handled = AtomicBoolean(true)
    }

    @Deprecated(
        message = "Function is not very useful, as it just consumes the event clearing the value, without it being accessible afterwards.",
        replaceWith = ReplaceWith("once { }"),
        level = DeprecationLevel.ERROR,
    )
    fun once(): Boolean {
        return if (getOnce()) {
            takeValue()
            true
        } else {
            false
        }
    }

    /**
     * The block runs at most once across all callers. Later calls return null.
     */
    fun <R> once(block: (T) -> R): R? {
        return if (getOnce()) {
            block(takeValue())
        } else {
            null
        }
    }

    private val handled: AtomicBoolean

    /**
     * Marks the event as handled.
     *
     * @return Returns `true` on the first call; subsequent calls return `false`.
     */
    fun getOnce(): Boolean {
        // compareAndSet lets exactly one caller get true, even across threads.
        return handled.compareAndSet(false, true)
    }

    /**
     * The same as getOnce(), for Kotlin callers that read it as a property (`event.once`).
     */
    val once: Boolean
        @JvmName("onceProperty") get() = getOnce()

    /**
     * Clears the stored value but does not mark the event handled.
     */
    fun takeValue(): T {
        val current = value
        value = null
        @Suppress("UNCHECKED_CAST")
        return current as T
    }

    override fun toString(): String {
        return if (handled.get()) "Event.handled()" else "Event($value)"
    }

    /**
     * Gets the value and if already handled returns `null` instead.
     *
     * @return Returns the value if the event has not been handled before; otherwise `null`.
     */
    fun getValueOnce(): T? = if (getOnce()) takeValue() else null


    companion object {
        /**
         * One shared instance serves every T because it holds no value and is already handled.
         */
        private val HANDLED: Event<*> = Event<Unit>()

        @Suppress("UNCHECKED_CAST")
        fun <T> handled(): Event<T> {
            return HANDLED as Event<T>
        }
    }
}
