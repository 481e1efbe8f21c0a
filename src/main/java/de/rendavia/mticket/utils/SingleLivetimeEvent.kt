package de.rendavia.mticket.utils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wrapper that handles an event/action that should  occur only once on a value.
 *
 * This is useful in collecting Kotlin [Flow]s to trigger events on [T] once like displaying
 * and Error dialog but valid within lifecycle of a host [Flow].
 *
 */
data class SingleLivetimeEvent<T>(val value: T) {
    /**
     * Only constructor properties take part in equals, hashCode and copy, so this flag is ignored
     * by them and a copy starts unhandled.
     */
    private val handled = AtomicBoolean(false)

    /**
     * Returns `true` only on the first call, `false` on every later call.
     */
    fun getOnce(): Boolean =
        handled.compareAndSet(false, true)

    /**
     * Returns the [value] only if it was never accessed before
     * else `null` is returned.
     */
    fun getValueOnce(): T? {
        return if (getOnce()) value else null
    }

    /**
     * compareAndSet lets only one caller run block, even across threads; every other call returns
     * null.
     */
    inline fun <R> once(block: (T) -> R): R? {
        return if (getOnce()) {
            block(value)
        } else {
            null
        }
    }
}
