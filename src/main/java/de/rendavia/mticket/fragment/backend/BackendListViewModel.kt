/*
 * Lists the backends for a chooser and tells which one was active when the view model was built;
 * that key arrives through an assisted factory.
 */
package de.rendavia.mticket.fragment.backend

import androidx.lifecycle.ViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.backend.structure.Backend

/**
 * The backends (shops) the app knows, for choosing another one.
 */
class BackendListViewModel @AssistedInject constructor(
    @Assisted private val activeBackendKey: String?,
) : ViewModel() {

    /**
     * Not stored: each access asks BackendManager again.
     */
    val backends: List<Backend>
        get() = BackendManager.getBackends()

    /**
     * Compares by key only, against the key fixed at creation.
     */
    fun isActive(backend: Backend) = backend.key == activeBackendKey
}
