/*
 * Lets Dagger build the ticket rendering component on demand. It keeps one provider per argument
 * of the module's createTicketRenderingComponent, resolves all five on each get() in the order the
 * module method takes them, and passes the results to the static helper, which rejects a null
 * result.
 */
package de.rendavia.mticket.ticket;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import de.rendavia.mobility.ticket.ui.TicketRenderingComponent;
import de.rendavia.networktime.TimeProvider;
import java.time.ZoneId;
import javax.inject.Provider;

/**
 * Dagger factory of MobilityTicketModule.createTicketRenderingComponent, written as dagger-compiler writes it.
 */
public final class MobilityTicketModule_Companion_CreateTicketRenderingComponentFactory implements Factory<TicketRenderingComponent> {
  private final Provider<Context> contextProvider;
  private final Provider<TimeProvider> timeProviderProvider;
  private final Provider<ZoneId> zoneIdProvider;
  private final Provider<MobileShopTicketUseCases> ticketUseCasesProvider;
  private final Provider<MultiplexGetTicketSecurityProviderUseCase> getSecuredTicketUseCaseProvider;

  /**
   * Only stores the providers; none of them is resolved until get() runs.
   */
  public MobilityTicketModule_Companion_CreateTicketRenderingComponentFactory(Provider<Context> contextProvider, Provider<TimeProvider> timeProviderProvider, Provider<ZoneId> zoneIdProvider, Provider<MobileShopTicketUseCases> ticketUseCasesProvider, Provider<MultiplexGetTicketSecurityProviderUseCase> getSecuredTicketUseCaseProvider) {
    this.contextProvider = contextProvider;
    this.timeProviderProvider = timeProviderProvider;
    this.zoneIdProvider = zoneIdProvider;
    this.ticketUseCasesProvider = ticketUseCasesProvider;
    this.getSecuredTicketUseCaseProvider = getSecuredTicketUseCaseProvider;
  }

  @Override
  public TicketRenderingComponent get() {
    // Nothing is cached: every call runs the module method again with freshly resolved
    // dependencies.
    return createTicketRenderingComponent(contextProvider.get(), timeProviderProvider.get(), zoneIdProvider.get(), ticketUseCasesProvider.get(), getSecuredTicketUseCaseProvider.get());
  }

  /**
   * Static entry point for the graph, equivalent to the constructor, with the providers in the
   * same order.
   */
  public static MobilityTicketModule_Companion_CreateTicketRenderingComponentFactory create(Provider<Context> contextProvider, Provider<TimeProvider> timeProviderProvider, Provider<ZoneId> zoneIdProvider, Provider<MobileShopTicketUseCases> ticketUseCasesProvider, Provider<MultiplexGetTicketSecurityProviderUseCase> getSecuredTicketUseCaseProvider) {
    return new MobilityTicketModule_Companion_CreateTicketRenderingComponentFactory(contextProvider, timeProviderProvider, zoneIdProvider, ticketUseCasesProvider, getSecuredTicketUseCaseProvider);
  }

  public static TicketRenderingComponent createTicketRenderingComponent(Context context, TimeProvider timeProvider, ZoneId zoneId, MobileShopTicketUseCases ticketUseCases, MultiplexGetTicketSecurityProviderUseCase getSecuredTicketUseCase) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so a
    // missing component fails here rather than at its first use.
    return Preconditions.checkNotNullFromProvides(MobilityTicketModule.Companion.createTicketRenderingComponent(context, timeProvider, zoneId, ticketUseCases, getSecuredTicketUseCase));
  }
}
