/*
 * Builds NativeTicketPresenter instances from five dependencies: an entitlement-code bitmap
 * generator, a BitmapHelper, a TimeProvider, the secured-ticket use case and a compute
 * CoroutineContext. The providers are captured once, by create or by the constructor. get resolves
 * each provider once and hands the results to newInstance, which calls the presenter constructor.
 * newInstance also lets callers build a presenter from values they already hold.
 */
package de.rendavia.mobility.ticket.ui.nativeticket;

import dagger.internal.Factory;

import de.rendavia.mobility.core.ui.BitmapHelper;
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase;
import de.rendavia.mobility.ticket.ui.common.EntitlementCodeBitmapGenerator;
import de.rendavia.networktime.TimeProvider;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

public final class NativeTicketPresenter_Factory implements Factory<NativeTicketPresenter> {
  private final Provider<EntitlementCodeBitmapGenerator> entitlementCodeBitmapGeneratorProvider;

  private final Provider<BitmapHelper> bitmapHelperProvider;

  /**
   * This field lacks the Provider suffix the other fields carry, but it still holds a Provider, so
   * get must be called to obtain the TimeProvider itself.
   */
  private final Provider<TimeProvider> timeProvider;

  private final Provider<GetSecuredTicketUseCase> getSecuredTicketUseCaseProvider;

  private final Provider<CoroutineContext> computeContextProvider;

  public NativeTicketPresenter_Factory(
      Provider<EntitlementCodeBitmapGenerator> entitlementCodeBitmapGeneratorProvider,
      Provider<BitmapHelper> bitmapHelperProvider, Provider<TimeProvider> timeProvider,
      Provider<GetSecuredTicketUseCase> getSecuredTicketUseCaseProvider,
      Provider<CoroutineContext> computeContextProvider) {
    this.entitlementCodeBitmapGeneratorProvider = entitlementCodeBitmapGeneratorProvider;
    this.bitmapHelperProvider = bitmapHelperProvider;
    this.timeProvider = timeProvider;
    this.getSecuredTicketUseCaseProvider = getSecuredTicketUseCaseProvider;
    this.computeContextProvider = computeContextProvider;
  }

  @Override
  public NativeTicketPresenter get() {
    // Each get call builds a new presenter. The providers decide whether its dependencies are new
    // or shared, for example with the web presenter, which takes the same generator and use-case
    // types.
    return newInstance(entitlementCodeBitmapGeneratorProvider.get(), bitmapHelperProvider.get(), timeProvider.get(), getSecuredTicketUseCaseProvider.get(), computeContextProvider.get());
  }

  public static NativeTicketPresenter_Factory create(
      Provider<EntitlementCodeBitmapGenerator> entitlementCodeBitmapGeneratorProvider,
      Provider<BitmapHelper> bitmapHelperProvider, Provider<TimeProvider> timeProvider,
      Provider<GetSecuredTicketUseCase> getSecuredTicketUseCaseProvider,
      Provider<CoroutineContext> computeContextProvider) {
    return new NativeTicketPresenter_Factory(entitlementCodeBitmapGeneratorProvider, bitmapHelperProvider, timeProvider, getSecuredTicketUseCaseProvider, computeContextProvider);
  }

  /**
   * Arguments must follow the presenter constructor's order: generator, bitmap helper, time
   * provider, use case, then compute context.
   */
  public static NativeTicketPresenter newInstance(
      EntitlementCodeBitmapGenerator entitlementCodeBitmapGenerator, BitmapHelper bitmapHelper,
      TimeProvider timeProvider, GetSecuredTicketUseCase getSecuredTicketUseCase,
      CoroutineContext computeContext) {
    return new NativeTicketPresenter(entitlementCodeBitmapGenerator, bitmapHelper, timeProvider, getSecuredTicketUseCase, computeContext);
  }
}
