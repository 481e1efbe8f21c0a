/*
 * Holds the dependency graph, built once per instance, and uses staticSetup to register providers
 * with the component locator that resolve each other in a chain. The chain runs from
 * MobileShopLibrary to MobileShopLibraryImpl (cast from it), then to its mainComponent, then to
 * the ticket rendering, subscription UI and exception-handling UI components taken from that
 * graph. staticSetup must run before any lookup. initialize must run before anything reads
 * mainComponent, because that lateinit property throws until it is set.
 */
package de.rendavia.mticket.internal

import android.content.Context
import de.rendavia.mobility.core.ui.ExceptionHandlingUiComponent
import de.rendavia.mobility.subscription.ui.SubscriptionUiComponent
import de.rendavia.mobility.ticket.ui.TicketRenderingComponent
import de.rendavia.mticket.di.core.MobileShopComponentLocator
import de.rendavia.mticket.di.product.MainComponent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class MobileShopLibraryImpl(
    private val mainComponentFactory: () -> MainComponent.Factory,
) : MobileShopLibrary {

    private val isInitialized = AtomicBoolean()

    lateinit var mainComponent: MainComponent

    override fun initialize(context: Context) {
        // compareAndSet lets exactly one call switch the flag, even across threads, so any second
        // call on this instance throws instead of replacing the graph.
        if (isInitialized.compareAndSet(false, true).not()) {
            throw IllegalStateException("MobileShop is already initialized.")
        }

        // The graph gets the application context, not the given one, and a scope whose
        // SupervisorJob keeps one failing child coroutine from cancelling its siblings.
        this.mainComponent = mainComponentFactory().create(
            context.applicationContext,
            CoroutineScope(SupervisorJob()),
        )
    }

    companion object {
        fun staticSetup(mobileShopLibraryProvider: ((Context) -> MobileShopLibrary)?) {
            MobileShopComponentLocator.setComponentProvider(
                component = MobileShopLibrary::class.java,
                componentProvider = mobileShopLibraryProvider
                    ?: { RenteroLibraryInternal.mobileShopLibrary },
            )

            // The cast throws ClassCastException if a custom provider returns a MobileShopLibrary
            // that is not a MobileShopLibraryImpl.
            MobileShopComponentLocator.setComponentProvider(
                component = MobileShopLibraryImpl::class.java,
                componentProvider = { context ->
                    MobileShopComponentLocator.getComponent(context, MobileShopLibrary::class.java)
                        as MobileShopLibraryImpl
                },
            )

            MobileShopComponentLocator.setComponentProvider(
                component = MainComponent::class.java,
                componentProvider = { context ->
                    MobileShopComponentLocator.getComponent<MobileShopLibraryImpl>(context, MobileShopLibraryImpl::class.java)
                        .mainComponent
                },
            )

            // This lookup and the two after it go through the MainComponent provider, so each one
            // also needs the library to be initialized first.
            MobileShopComponentLocator.setComponentProvider(
                component = TicketRenderingComponent::class.java,
                componentProvider = { context ->
                    MobileShopComponentLocator.getComponent<MainComponent>(context, MainComponent::class.java)
                        .ticketRenderingComponent
                },
            )
            MobileShopComponentLocator.setComponentProvider(
                component = SubscriptionUiComponent::class.java,
                componentProvider = { context ->
                    MobileShopComponentLocator.getComponent<MainComponent>(context, MainComponent::class.java)
                        .subscriptionUiComponent
                },
            )
            MobileShopComponentLocator.setComponentProvider(
                component = ExceptionHandlingUiComponent::class.java,
                componentProvider = { context ->
                    MobileShopComponentLocator.getComponent<MainComponent>(context, MainComponent::class.java)
                        .exceptionHandlingUiComponent
                },
            )
        }
    }
}
