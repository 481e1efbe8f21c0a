/*
 * Lets Dagger supply ShowTicketUseCase. get() resolves the ticket rendering component from its
 * provider and reads the use case from it through the module, so the use case always comes from
 * the component that this provider returns.
 */
package de.rendavia.mticket.ticket;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobility.ticket.api.ShowTicketUseCase;
import de.rendavia.mobility.ticket.ui.TicketRenderingComponent;
import javax.inject.Provider;

/**
 * Dagger factory of MobilityTicketModule.showTicketUseCase, written as dagger-compiler writes it.
 */
public final class MobilityTicketModule_Companion_ShowTicketUseCaseFactory implements Factory<ShowTicketUseCase> {
  private final Provider<TicketRenderingComponent> ticketRenderingComponentProvider;

  /**
   * The provider is only stored here; the component is first requested when get() runs.
   */
  public MobilityTicketModule_Companion_ShowTicketUseCaseFactory(Provider<TicketRenderingComponent> ticketRenderingComponentProvider) {
    this.ticketRenderingComponentProvider = ticketRenderingComponentProvider;
  }

  @Override
  public ShowTicketUseCase get() {
    return showTicketUseCase(ticketRenderingComponentProvider.get());
  }

  public static MobilityTicketModule_Companion_ShowTicketUseCaseFactory create(Provider<TicketRenderingComponent> ticketRenderingComponentProvider) {
    return new MobilityTicketModule_Companion_ShowTicketUseCaseFactory(ticketRenderingComponentProvider);
  }

  /**
   * Rejects a null use case with a NullPointerException, so a component without one fails at
   * injection.
   */
  public static ShowTicketUseCase showTicketUseCase(TicketRenderingComponent ticketRenderingComponent) {
    return Preconditions.checkNotNullFromProvides(MobilityTicketModule.Companion.showTicketUseCase(ticketRenderingComponent));
  }
}
