/*
 * Builds WebTicketPresenter instances from a TimeProvider, a ZoneId, the secured-ticket use case
 * and an entitlement-code bitmap generator. The four providers are stored once. get resolves each
 * of them and passes the values to newInstance, which calls the presenter constructor. Unlike the
 * native presenter factory, it takes a ZoneId and no compute CoroutineContext or BitmapHelper.
 */
package de.rendavia.mobility.ticket.ui.webticket;

import dagger.internal.Factory;

import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase;
import de.rendavia.mobility.ticket.ui.common.EntitlementCodeBitmapGenerator;
import de.rendavia.networktime.TimeProvider;

import java.time.ZoneId;

import javax.inject.Provider;

public final class WebTicketPresenter_Factory implements Factory<WebTicketPresenter> {
  private final Provider<TimeProvider> timeProvider;

  /**
   * The zone comes from the graph's ZoneId binding each time get runs; this factory applies no
   * default of its own.
   */
  private final Provider<ZoneId> zoneIdProvider;

  private final Provider<GetSecuredTicketUseCase> getSecuredTicketUseCaseProvider;

  private final Provider<EntitlementCodeBitmapGenerator> entitlementCodeBitmapGeneratorProvider;

  public WebTicketPresenter_Factory(Provider<TimeProvider> timeProvider,
      Provider<ZoneId> zoneIdProvider,
      Provider<GetSecuredTicketUseCase> getSecuredTicketUseCaseProvider,
      Provider<EntitlementCodeBitmapGenerator> entitlementCodeBitmapGeneratorProvider) {
    this.timeProvider = timeProvider;
    this.zoneIdProvider = zoneIdProvider;
    this.getSecuredTicketUseCaseProvider = getSecuredTicketUseCaseProvider;
    this.entitlementCodeBitmapGeneratorProvider = entitlementCodeBitmapGeneratorProvider;
  }

  @Override
  public WebTicketPresenter get() {
    return newInstance(timeProvider.get(), zoneIdProvider.get(), getSecuredTicketUseCaseProvider.get(), entitlementCodeBitmapGeneratorProvider.get());
  }

  public static WebTicketPresenter_Factory create(Provider<TimeProvider> timeProvider,
      Provider<ZoneId> zoneIdProvider,
      Provider<GetSecuredTicketUseCase> getSecuredTicketUseCaseProvider,
      Provider<EntitlementCodeBitmapGenerator> entitlementCodeBitmapGeneratorProvider) {
    return new WebTicketPresenter_Factory(timeProvider, zoneIdProvider, getSecuredTicketUseCaseProvider, entitlementCodeBitmapGeneratorProvider);
  }

  /**
   * The order here follows the constructor: time provider, zone, use case, then generator. This
   * differs from the native presenter's order, so keep each factory matched to its own
   * constructor.
   */
  public static WebTicketPresenter newInstance(TimeProvider timeProvider, ZoneId zoneId,
      GetSecuredTicketUseCase getSecuredTicketUseCase,
      EntitlementCodeBitmapGenerator entitlementCodeBitmapGenerator) {
    return new WebTicketPresenter(timeProvider, zoneId, getSecuredTicketUseCase, entitlementCodeBitmapGenerator);
  }
}
