/*
 * Builds ReceiptViewModel instances from three providers. get() resolves the HtaccessRepository,
 * CoDispatchers and ReceiptRequestHandler and passes them to newInstance, which calls the
 * constructor. create only wraps the constructor. Every get() call produces a new view model.
 */
package de.rendavia.mticket.fragment.receipt;

import dagger.internal.Factory;

import de.rendavia.mobileservice.receipt.ReceiptRequestHandler;
import de.rendavia.mticket.model.manifest.HtaccessRepository;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class ReceiptViewModel_Factory implements Factory<ReceiptViewModel> {
  private final Provider<HtaccessRepository> htaccessRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<ReceiptRequestHandler> receiptRequestHandlerProvider;

  public ReceiptViewModel_Factory(Provider<HtaccessRepository> htaccessRepositoryProvider,
      Provider<CoDispatchers> coDispatchersProvider,
      Provider<ReceiptRequestHandler> receiptRequestHandlerProvider) {
    this.htaccessRepositoryProvider = htaccessRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.receiptRequestHandlerProvider = receiptRequestHandlerProvider;
  }

  @Override
  public ReceiptViewModel get() {
    // The arguments are resolved in the same order as the ReceiptViewModel constructor parameters:
    // repository, dispatchers, request handler.
    return newInstance(htaccessRepositoryProvider.get(), coDispatchersProvider.get(), receiptRequestHandlerProvider.get());
  }

  public static ReceiptViewModel_Factory create(
      Provider<HtaccessRepository> htaccessRepositoryProvider,
      Provider<CoDispatchers> coDispatchersProvider,
      Provider<ReceiptRequestHandler> receiptRequestHandlerProvider) {
    return new ReceiptViewModel_Factory(htaccessRepositoryProvider, coDispatchersProvider, receiptRequestHandlerProvider);
  }

  /**
   * Lets a caller that already holds the three dependencies build the view model without going
   * through providers.
   */
  public static ReceiptViewModel newInstance(HtaccessRepository htaccessRepository,
      CoDispatchers coDispatchers, ReceiptRequestHandler receiptRequestHandler) {
    return new ReceiptViewModel(htaccessRepository, coDispatchers, receiptRequestHandler);
  }
}
