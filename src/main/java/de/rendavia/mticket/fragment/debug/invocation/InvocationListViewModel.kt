/*
 * Exposes the repository's flow of all invocation events as LiveData for the debug list.
 */
package de.rendavia.mticket.fragment.debug.invocation

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import de.rendavia.mticket.peer.invocation.InvocationEvent
import javax.inject.Inject

class InvocationListViewModel @Inject constructor(
    invocationRepository: InvocationRepositoryImpl,
) : ViewModel() {
    /**
     * The flow is collected only while the LiveData has an active observer.
     */
    val invocations: LiveData<List<InvocationEvent>> = invocationRepository.getAll().asLiveData()
}
