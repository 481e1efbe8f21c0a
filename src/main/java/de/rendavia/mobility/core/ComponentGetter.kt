package de.rendavia.mobility.core

import android.content.Context

/**
 * Hands out the dependency components the screens of the libraries inject themselves from.
 */
interface ComponentGetter {
    fun <T : Any> getComponent(context: Context, componentClass: Class<T>): T
}
