/*
 * Supplies the optional ticket security provider for dependency injection. get takes a fresh
 * Context from the injected provider on each call and passes it to the module's companion method,
 * so every call asks the currently active backend again.
 */
package de.rendavia.mticket.model.ticket.security;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of TicketSecurityModule.securityProvider, written as dagger-compiler writes it;
 * the provider may be null.
 */
public final class TicketSecurityModule_Companion_SecurityProviderFactory implements Factory<TicketSecurityProvider> {
  private final Provider<Context> contextProvider;

  public TicketSecurityModule_Companion_SecurityProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TicketSecurityProvider get() {
    return securityProvider(contextProvider.get());
  }

  public static TicketSecurityModule_Companion_SecurityProviderFactory create(Provider<Context> contextProvider) {
    return new TicketSecurityModule_Companion_SecurityProviderFactory(contextProvider);
  }

  /**
   * Static entry for callers already holding a Context; it may return null.
   */
  public static TicketSecurityProvider securityProvider(Context context) {
    return TicketSecurityModule.Companion.securityProvider(context);
  }
}
