package de.rendavia.mobility.core.ui

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

/**
 * Leaves the screen: through the navigation controller when the fragment is part of a nav graph,
 * else through its fragment manager.
 */
fun Fragment.popBackStackNavControllerOrFragmentManager() {
    val navController = runCatching { NavHostFragment.findNavController(this) }.getOrNull()
    if (navController?.popBackStack() != true) {
        parentFragmentManager.popBackStack()
    }
}
