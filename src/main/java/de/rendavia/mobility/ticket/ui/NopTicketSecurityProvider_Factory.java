/*
 * Factory for NopTicketSecurityProvider, which has no dependencies. create() returns one shared
 * factory held in InstanceHolder, while get() builds a new provider on each call.
 */
package de.rendavia.mobility.ticket.ui;

import dagger.internal.Factory;

public final class NopTicketSecurityProvider_Factory implements Factory<NopTicketSecurityProvider> {
  @Override
  public NopTicketSecurityProvider get() {
    return newInstance();
  }

  public static NopTicketSecurityProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NopTicketSecurityProvider newInstance() {
    return new NopTicketSecurityProvider();
  }

  private static final class InstanceHolder {
    private static final NopTicketSecurityProvider_Factory INSTANCE = new NopTicketSecurityProvider_Factory();
  }
}
