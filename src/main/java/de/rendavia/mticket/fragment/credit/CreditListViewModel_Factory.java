/*
 * Dagger factory for CreditListViewModel: it keeps one provider per constructor argument and
 * resolves all four only when get() is called, in constructor order. It holds no instance, so each
 * get() builds a new view model, and the static newInstance runs the same construction with ready
 * values.
 */
package de.rendavia.mticket.fragment.credit;

import androidx.work.WorkManager;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.category.CategoryRepository;
import de.rendavia.mticket.buyticket.credit.CreditRepository;
import de.rendavia.mticket.buyticket.product.ProductRepository;

import javax.inject.Provider;

/**
 * Dagger factory of CreditListViewModel, written as dagger-compiler writes it.
 */
public final class CreditListViewModel_Factory implements Factory<CreditListViewModel> {
  private final Provider<CreditRepository> creditRepositoryProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<CategoryRepository> categoryRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  /**
   * Only stores the providers; none is called here, so building the factory creates no repository
   * and no WorkManager yet.
   */
  public CreditListViewModel_Factory(Provider<CreditRepository> creditRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<CategoryRepository> categoryRepositoryProvider, Provider<WorkManager> workManagerProvider) {
    this.creditRepositoryProvider = creditRepositoryProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.categoryRepositoryProvider = categoryRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public CreditListViewModel get() {
    // Each call asks every provider again; whether they return shared objects is decided by their
    // own bindings.
    return newInstance(creditRepositoryProvider.get(), productRepositoryProvider.get(), categoryRepositoryProvider.get(), workManagerProvider.get());
  }

  public static CreditListViewModel_Factory create(Provider<CreditRepository> creditRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<CategoryRepository> categoryRepositoryProvider, Provider<WorkManager> workManagerProvider) {
    return new CreditListViewModel_Factory(creditRepositoryProvider, productRepositoryProvider, categoryRepositoryProvider, workManagerProvider);
  }

  public static CreditListViewModel newInstance(CreditRepository creditRepository, ProductRepository productRepository, CategoryRepository categoryRepository, WorkManager workManager) {
    // Argument order must match the view model's constructor: credits, products, categories, then
    // WorkManager.
    return new CreditListViewModel(creditRepository, productRepository, categoryRepository, workManager);
  }
}
