package de.rendavia.mticket.options

import androidx.fragment.app.Fragment

/**
 * Owner producer that always returns the fragment it was built with.
 */
class FragmentOwnerLambda(
    private val thisViewModels: Fragment
) : () -> Fragment {

    override fun invoke(): Fragment {
        return thisViewModels
    }
}
