/*
 * Defines the injection entry points of the subscription screens. The public inject overloads
 * forward to the abstract inject$subscription_ui_release methods that a concrete component
 * implements, and Factory builds the component from a Context and the host's SubscriptionUseCases.
 */
package de.rendavia.mobility.subscription.ui;

import android.content.Context;

import de.rendavia.mobility.subscription.api.SubscriptionUseCases;

/**
 * The subscription screens' graph: built by {@link DaggerSubscriptionUiComponent} from the host's
 * {@link SubscriptionUseCases}, it injects the subscription fragments.
 */
public abstract class SubscriptionUiComponent {

    public abstract int getSubscriptionNavGraphId();

    public abstract void inject$subscription_ui_release(SubscriptionListFragment fragment);

    public abstract void inject$subscription_ui_release(SubscriptionDetailFragment fragment);

    /**
     * Final, so subclasses cannot change the forwarding. Which overload runs is chosen by the
     * fragment's static type.
     */
    public final void inject(SubscriptionListFragment fragment) {
        inject$subscription_ui_release(fragment);
    }

    public final void inject(SubscriptionDetailFragment fragment) {
        inject$subscription_ui_release(fragment);
    }

    /**
     * Both arguments are needed to build the component.
     */
    public interface Factory {
        SubscriptionUiComponent create(Context context, SubscriptionUseCases subscriptionUseCases);
    }
}
