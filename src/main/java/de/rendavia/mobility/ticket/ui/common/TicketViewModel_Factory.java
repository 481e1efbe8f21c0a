/*
 * Builds TicketViewModel instances that need a SavedStateHandle at runtime alongside four injected
 * dependencies and a compute CoroutineContext. The five providers are stored once. get(handle)
 * resolves each of them and passes the results, with the caller's handle placed fifth, to
 * newInstance, which calls the constructor. It does not implement Dagger's Factory interface
 * because its get takes an argument; TicketViewModel_Factory_Impl adapts it to
 * TicketViewModel.Factory.
 */
package de.rendavia.mobility.ticket.ui.common;

import androidx.lifecycle.SavedStateHandle;

import de.rendavia.mobility.ticket.api.GetTicketUseCase;
import de.rendavia.mobility.ticket.api.TicketActionUseCase;
import de.rendavia.mobility.ticket.ui.nativeticket.NativeTicketPresenter;
import de.rendavia.mobility.ticket.ui.webticket.WebTicketPresenter;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

public final class TicketViewModel_Factory {
  private final Provider<TicketActionUseCase> ticketActionUseCaseProvider;

  private final Provider<GetTicketUseCase> getTicketUseCaseProvider;

  private final Provider<NativeTicketPresenter> nativeTicketPresenterProvider;

  private final Provider<WebTicketPresenter> webTicketPresenterProvider;

  private final Provider<CoroutineContext> computeContextProvider;

  public TicketViewModel_Factory(Provider<TicketActionUseCase> ticketActionUseCaseProvider,
      Provider<GetTicketUseCase> getTicketUseCaseProvider,
      Provider<NativeTicketPresenter> nativeTicketPresenterProvider,
      Provider<WebTicketPresenter> webTicketPresenterProvider,
      Provider<CoroutineContext> computeContextProvider) {
    this.ticketActionUseCaseProvider = ticketActionUseCaseProvider;
    this.getTicketUseCaseProvider = getTicketUseCaseProvider;
    this.nativeTicketPresenterProvider = nativeTicketPresenterProvider;
    this.webTicketPresenterProvider = webTicketPresenterProvider;
    this.computeContextProvider = computeContextProvider;
  }

  /**
   * The graph does not supply the handle. Callers such as TicketViewModel_Factory_Impl pass it in,
   * and it is forwarded unchanged.
   */
  public TicketViewModel get(SavedStateHandle handle) {
    // Every provider is resolved on every call, so each view model receives whatever instances
    // those bindings yield, whether new or shared.
    return newInstance(ticketActionUseCaseProvider.get(), getTicketUseCaseProvider.get(), nativeTicketPresenterProvider.get(), webTicketPresenterProvider.get(), handle, computeContextProvider.get());
  }

  public static TicketViewModel_Factory create(
      Provider<TicketActionUseCase> ticketActionUseCaseProvider,
      Provider<GetTicketUseCase> getTicketUseCaseProvider,
      Provider<NativeTicketPresenter> nativeTicketPresenterProvider,
      Provider<WebTicketPresenter> webTicketPresenterProvider,
      Provider<CoroutineContext> computeContextProvider) {
    return new TicketViewModel_Factory(ticketActionUseCaseProvider, getTicketUseCaseProvider, nativeTicketPresenterProvider, webTicketPresenterProvider, computeContextProvider);
  }

  /**
   * Argument order mirrors the TicketViewModel constructor, with the saved-state handle fifth,
   * between the web presenter and the compute context.
   */
  public static TicketViewModel newInstance(TicketActionUseCase ticketActionUseCase,
      GetTicketUseCase getTicketUseCase, NativeTicketPresenter nativeTicketPresenter,
      WebTicketPresenter webTicketPresenter, SavedStateHandle savedStateHandle,
      CoroutineContext computeContext) {
    return new TicketViewModel(ticketActionUseCase, getTicketUseCase, nativeTicketPresenter, webTicketPresenter, savedStateHandle, computeContext);
  }
}
