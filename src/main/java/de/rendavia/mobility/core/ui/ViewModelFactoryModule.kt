package de.rendavia.mobility.core.ui

import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.multibindings.Multibinds
import javax.inject.Provider

/**
 * Declares both view model maps of [ViewModelFactory], so a component may leave either empty.
 */
@Module
abstract class ViewModelFactoryModule {
    @Multibinds
    abstract fun viewModels(): Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>

    @Multibinds
    abstract fun savedStateViewModels(): Map<Class<out ViewModel>, @JvmSuppressWildcards SavedStateViewModelFactory<*>>
}
