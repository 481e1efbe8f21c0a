package de.rendavia.mobility.core.ui

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Creates a [ViewModelLazy] property delegate that does not use a real `ViewModelProvider.Factory`
 * but [DummyFactory], taking the view model store from [ownerProducer].
 */
@MainThread
inline fun <reified VM : ViewModel> Fragment.existingViewModel(
    noinline ownerProducer: () -> ViewModelStoreOwner = { this },
) = createViewModelLazy(VM::class, { ownerProducer().viewModelStore }, emptyCreationExtrasProducer, DummyFactory)

@PublishedApi
internal val emptyCreationExtrasProducer: () -> CreationExtras = { CreationExtras.Empty }
