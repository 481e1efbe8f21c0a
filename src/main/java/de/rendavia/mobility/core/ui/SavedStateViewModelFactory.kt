package de.rendavia.mobility.core.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/**
 * Creates a view model that needs its [SavedStateHandle]; bound into the map that
 * [ViewModelFactory] reads.
 */
interface SavedStateViewModelFactory<T : ViewModel> {
    fun create(handle: SavedStateHandle): T
}
