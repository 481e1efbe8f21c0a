/*
 * Switches the app to another backend in a fixed order: logout, then storing and loading the new
 * backend, clearing local data, rebuilding the network client and scheduling a catalogue sync.
 * execute starts changeBackend on a new IO coroutine scope and returns at once, while
 * changeBackend can be awaited directly from a coroutine. The repositories, session, cart storage
 * and network component are held only for this one sequence.
 */
package de.rendavia.mticket.helper

import android.content.Context
import de.rendavia.mobileservice.component.NetworkComponent
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.backend.structure.Backend
import de.rendavia.mticket.buyticket.favorite.FavoriteRepositoryImpl
import de.rendavia.mticket.buyticket.product.ProductRepositoryImpl
import de.rendavia.mticket.common.LogMessageRepositoryImpl
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.fragment.context.CartContextStorage
import de.rendavia.mticket.fragment.location.LocationRepositoryImpl
import de.rendavia.mticket.messages.MessageRepositoryImpl
import de.rendavia.mticket.network.NetworkModule
import de.rendavia.mticket.peer.ticket.TicketMetaRepositoryImpl
import de.rendavia.mticket.services.resources.ResourceRepositoryImpl
import de.rendavia.mticket.services.sync.manifest.ManifestSyncWorker
import de.rendavia.mticket.session.LoggingLogoutCallback
import de.rendavia.mticket.session.MobileShopSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Moves the shop to another backend: the customer is logged out, the data of the old backend is
 * removed (anonymous tickets stay where the new backend keeps them), the client talks to the new
 * backend and its catalogue is fetched.
 */
class BackendChangeUseCaseImpl(
    private val context: Context,
    private val locationRepository: LocationRepositoryImpl,
    private val messageRepository: MessageRepositoryImpl,
    private val favoriteRepository: FavoriteRepositoryImpl,
    private val productRepository: ProductRepositoryImpl,
    private val ticketMetaRepository: TicketMetaRepositoryImpl,
    private val logMessageRepository: LogMessageRepositoryImpl,
    private val resourceRepository: ResourceRepositoryImpl,
    private val networkComponent: NetworkComponent,
    private val session: MobileShopSession,
    private val cartContextStorage: CartContextStorage,
) {
    /**
     * Runs the change in the background.
     */
    fun execute(backend: Backend) {
        // Each call makes its own scope that nothing cancels, so two quick calls can run their
        // changes side by side.
        CoroutineScope(Dispatchers.IO).launch { changeBackend(backend) }
    }

    suspend fun changeBackend(backend: Backend) {
        if (session.isAuthenticated) {
            // The logout comes before the backend is switched, so it runs while the old backend is
            // still active.
            session.logout(true, LoggingLogoutCallback())
        }
        BackendManager.saveActiveBackend(context, backend)
        // Loading after saving makes getActiveBackend return the new backend, which all the steps
        // below use.
        BackendManager.loadActiveBackend(context)
        val active = BackendManager.getActiveBackend()

        locationRepository.deleteAll()
        messageRepository.deleteAll()
        favoriteRepository.deleteAll()
        productRepository.deleteAll()
        // Resources are cleared by inserting an empty list rather than by deleting them.
        resourceRepository.insertAll(emptyList())
        // With the feature, only tickets of logged-in customers are deleted; without it, all
        // ticket metadata goes.
        if (active.hasFeatureKeepUnregisteredTicketsOnBackendChange()) {
            ticketMetaRepository.deleteAllLoggedIn()
        } else {
            ticketMetaRepository.deleteAll()
        }
        // A fresh CartContext drops the cart that was built against the old backend.
        cartContextStorage.cartContext = CartContext()

        // The client is rebuilt with the new backend's configuration before the sync is scheduled.
        networkComponent.recreate(NetworkModule.configuration(context, active))
        // The sync is scheduled in the app language that the new backend reports for this context.
        ManifestSyncWorker.scheduleWork(context, true, active.getAppLanguage(context))
    }
}
