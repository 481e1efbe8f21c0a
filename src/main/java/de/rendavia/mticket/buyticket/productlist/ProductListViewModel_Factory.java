/*
 * Builds ProductListViewModel from two provider-backed dependencies and a SavedStateHandle that
 * the caller passes to each get call. It implements no Factory interface, since that interface's
 * get takes no argument and so has no room for the handle. Each get call resolves both providers
 * again and returns a new view model.
 */
package de.rendavia.mticket.buyticket.productlist;

import androidx.lifecycle.SavedStateHandle;

import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;

import javax.inject.Provider;

/**
 * Dagger factory of ProductListViewModel, written as dagger-compiler writes it.
 */
public final class ProductListViewModel_Factory {
  private final Provider<FillCategoryTreeWithProductsUseCase> fillCategoryTreeWithProductsUseCaseProvider;

  private final Provider<TicketSecurityProvider> ticketSecurityProviderProvider;

  public ProductListViewModel_Factory(Provider<FillCategoryTreeWithProductsUseCase> fillCategoryTreeWithProductsUseCaseProvider, Provider<TicketSecurityProvider> ticketSecurityProviderProvider) {
    this.fillCategoryTreeWithProductsUseCaseProvider = fillCategoryTreeWithProductsUseCaseProvider;
    this.ticketSecurityProviderProvider = ticketSecurityProviderProvider;
  }

  public ProductListViewModel get(SavedStateHandle savedStateHandle) {
    // The handle goes between the two provided values, which matches the parameter order of the
    // view model's constructor.
    return newInstance(fillCategoryTreeWithProductsUseCaseProvider.get(), savedStateHandle, ticketSecurityProviderProvider.get());
  }

  public static ProductListViewModel_Factory create(Provider<FillCategoryTreeWithProductsUseCase> fillCategoryTreeWithProductsUseCaseProvider, Provider<TicketSecurityProvider> ticketSecurityProviderProvider) {
    return new ProductListViewModel_Factory(fillCategoryTreeWithProductsUseCaseProvider, ticketSecurityProviderProvider);
  }

  public static ProductListViewModel newInstance(FillCategoryTreeWithProductsUseCase fillCategoryTreeWithProductsUseCase, SavedStateHandle savedStateHandle, TicketSecurityProvider ticketSecurityProvider) {
    return new ProductListViewModel(fillCategoryTreeWithProductsUseCase, savedStateHandle, ticketSecurityProvider);
  }
}
