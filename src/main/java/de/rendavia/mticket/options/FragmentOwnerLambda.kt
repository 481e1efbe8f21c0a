/*
 * Wraps a fixed fragment as a no-argument function that always returns it.
 */
package de.rendavia.mticket.options

import androidx.fragment.app.Fragment

class FragmentOwnerLambda(
    private val fragment: Fragment
) : () -> Fragment {

    override fun invoke(): Fragment {
        return fragment
    }
}
