/*
 * A single-method callback that receives the new flag value; a Kotlin lambda can implement it.
 */
package de.rendavia.mticket.sharedprefs

fun interface DynamicContentRequiredListener {
    fun onDynamicContentRequiredChanged(isDynamicContentRequired: Boolean)
}
