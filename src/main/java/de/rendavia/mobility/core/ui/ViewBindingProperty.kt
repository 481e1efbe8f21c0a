/*
 * Builds a fragment binding delegate that passes requireView() to the factory and reads
 * viewLifecycleOwner, so it can only be used while the fragment's view exists.
 */
package de.rendavia.mobility.core.ui

import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

import kotlin.properties.ReadOnlyProperty

fun <T : ViewBinding> Fragment.viewBinding(factory: (View) -> T): ReadOnlyProperty<Any, T> {
    return ViewBindingProperty(
        viewLifecycleOwnerProvider = { viewLifecycleOwner },
        viewBinder = { factory(requireView()) },
    )
}
