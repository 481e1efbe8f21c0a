/*
 * Supplies the subscription screens to the Dagger graph: whenever a SubscriptionUiComponent is
 * needed, the companion's provider builds one from the Android context and the shop's subscription
 * use cases.
 */
package de.rendavia.mticket.subscription

import android.content.Context
import dagger.Module
import dagger.Provides
import de.rendavia.mobility.subscription.ui.DaggerSubscriptionUiComponent
import de.rendavia.mobility.subscription.ui.SubscriptionUiComponent

@Module
interface MobilitySubscriptionModule {

    companion object {
        /**
         * The subscription screens, fed by the shop's subscription use cases.
         */
        @Provides
        fun createSubscriptionUiComponent(context: Context, useCases: MobileShopSubscriptionUseCases): SubscriptionUiComponent =
            DaggerSubscriptionUiComponent.factory().create(context, useCases)
    }
}
