/*
 * Fills the timeProvider and viewModelFactory fields of a TicketActivity that already exists,
 * using two providers. injectMembers pulls one value from each provider and hands it to the
 * matching static setter, which writes the field directly. Nothing here constructs the activity,
 * so the caller must create it first and then inject it.
 */
package de.rendavia.mobility.ticket.ui.common;

import dagger.MembersInjector;

import de.rendavia.mobility.core.ui.ViewModelFactory;
import de.rendavia.networktime.TimeProvider;

import javax.inject.Provider;

public final class TicketActivity_MembersInjector implements MembersInjector<TicketActivity> {
    private final Provider<TimeProvider> timeProvider;

    private final Provider<ViewModelFactory.Factory> viewModelFactoryProvider;

    public TicketActivity_MembersInjector(Provider<TimeProvider> timeProvider,
            Provider<ViewModelFactory.Factory> viewModelFactoryProvider) {
        this.timeProvider = timeProvider;
        this.viewModelFactoryProvider = viewModelFactoryProvider;
    }

    public static MembersInjector<TicketActivity> create(Provider<TimeProvider> timeProvider,
            Provider<ViewModelFactory.Factory> viewModelFactoryProvider) {
        return new TicketActivity_MembersInjector(timeProvider, viewModelFactoryProvider);
    }

    @Override
    public void injectMembers(TicketActivity instance) {
        // The time provider is written before the view-model factory. Each provider is queried
        // once per injection, so injecting the same activity twice may install different objects.
        injectTimeProvider(instance, timeProvider.get());
        injectViewModelFactory(instance, viewModelFactoryProvider.get());
    }

    public static void injectTimeProvider(TicketActivity instance, TimeProvider timeProvider) {
        instance.timeProvider = timeProvider;
    }

    public static void injectViewModelFactory(TicketActivity instance,
            ViewModelFactory.Factory viewModelFactory) {
        instance.viewModelFactory = viewModelFactory;
    }
}
