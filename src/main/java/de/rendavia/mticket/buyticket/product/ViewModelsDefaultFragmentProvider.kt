/*
 * Wraps a fragment as a function that always returns that same fragment.
 */
package de.rendavia.mticket.buyticket.product

import androidx.fragment.app.Fragment

class ViewModelsDefaultFragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
