package de.rendavia.mobility.core

import android.app.Activity
import android.content.Context
import androidx.core.content.IntentCompat
import androidx.fragment.app.Fragment

const val EXTRA_COMPONENT_GETTER = "de.rendavia.mobility.core.COMPONENT_GETTER"

/**
 * Returns the component to get dependencies from.
 */
inline fun <reified T : Any> ComponentGetter.getComponent(context: Context): T {
    return getComponent(context, T::class.java)
}

/**
 * Gets the [ComponentGetter] from the activity.
 *
 * The component getter is returned from the following sources (in order):
 * 1. The current activity
 * 2. The [EXTRA_COMPONENT_GETTER] extras value of the current intent
 * 3. The default component getter
 */
val Activity.componentGetter: ComponentGetter
    get() = (this as? ComponentGetter)
        ?: intent?.let {
            // IntentCompat gives a typed lookup on every API level; an absent or mismatched extra
            // yields null, so the getter falls through to ComponentLocator.
            IntentCompat.getParcelableExtra(it, EXTRA_COMPONENT_GETTER, ComponentGetter::class.java)
        }
        ?: ComponentLocator

/**
 * Throws when the fragment is not attached to an activity.
 */
val Fragment.componentGetter: ComponentGetter
    get() = requireActivity().componentGetter
