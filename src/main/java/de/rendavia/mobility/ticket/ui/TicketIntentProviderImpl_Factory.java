/*
 * Builds a new TicketIntentProviderImpl on each get(), reading the Context from the supplied
 * provider each time; create and newInstance are the static entry points for wiring with a
 * provider or with a ready Context.
 */
package de.rendavia.mobility.ticket.ui;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TicketIntentProviderImpl_Factory implements Factory<TicketIntentProviderImpl> {
    private final Provider<Context> contextProvider;

    public TicketIntentProviderImpl_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override // javax.inject.Provider
    public TicketIntentProviderImpl get() {
        return newInstance(this.contextProvider.get());
    }

    public static TicketIntentProviderImpl_Factory create(Provider<Context> contextProvider) {
        return new TicketIntentProviderImpl_Factory(contextProvider);
    }

    public static TicketIntentProviderImpl newInstance(Context context) {
        return new TicketIntentProviderImpl(context);
    }
}
