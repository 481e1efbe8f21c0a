package de.rendavia.mticket.fragment.debug.invocation

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject

/**
 * Access to the invocation log for Java callers, injected from the main component like the other
 * repository wrappers.
 */
class InvocationRepositoryWrapper(context: Context) {

    @Inject
    lateinit var invocationRepository: InvocationRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }
}
