package de.rendavia.mticket.viewmodels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/**
 * Assisted factory of a view model that needs its [SavedStateHandle].
 */
interface SavedStateViewModelFactory<T : ViewModel> {
    fun create(savedStateHandle: SavedStateHandle): T
}
