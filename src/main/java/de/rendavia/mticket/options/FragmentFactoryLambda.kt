/*
 * Builds a ViewModelProvider.Factory when invoked, using the lazily resolved store owner's default
 * factory if it has one and otherwise the fragment's own default factory.
 */
package de.rendavia.mticket.options

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class FragmentFactoryLambda(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        // Reading the Lazy here resolves the owner only when a factory is first requested, not
        // when this object is built.
        val owner: ViewModelStoreOwner = ownerDelegate.value
        // Prefer the owner's default factory, fall back to the fragment's
        val defaultViewModelProviderFactory =
            (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
        return defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
    }
}
