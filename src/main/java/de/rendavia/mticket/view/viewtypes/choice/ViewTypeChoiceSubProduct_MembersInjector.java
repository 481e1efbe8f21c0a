/*
 * Fills the two injected fields of ViewTypeChoiceSubProduct from Dagger providers when its
 * constructor calls the main component's inject. injectMembers takes one object from each
 * provider, the repository first, and passes it to the static setter for that field.
 */
package de.rendavia.mticket.view.viewtypes.choice;

import dagger.MembersInjector;

import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class ViewTypeChoiceSubProduct_MembersInjector implements MembersInjector<ViewTypeChoiceSubProduct> {
  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public ViewTypeChoiceSubProduct_MembersInjector(Provider<ProductRepository> productRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.productRepositoryProvider = productRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<ViewTypeChoiceSubProduct> create(Provider<ProductRepository> productRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new ViewTypeChoiceSubProduct_MembersInjector(productRepositoryProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(ViewTypeChoiceSubProduct instance) {
    // The providers are asked again on each call; whether they return a shared object depends on
    // the component's scoping.
    injectProductRepository(instance, productRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  /**
   * Writes the public field directly, so the field cannot be private.
   */
  public static void injectProductRepository(ViewTypeChoiceSubProduct instance, ProductRepository productRepository) {
    instance.productRepository = productRepository;
  }

  public static void injectCoDispatchers(ViewTypeChoiceSubProduct instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
