/*
 * Wraps one fragment as a no-argument function that returns it unchanged.
 */
package de.rendavia.mticket.fragment.login

import androidx.fragment.app.Fragment

class FragmentOwnerLambda(private val fragment: Fragment) : () -> Fragment {

    override fun invoke(): Fragment {
        return fragment
    }
}
