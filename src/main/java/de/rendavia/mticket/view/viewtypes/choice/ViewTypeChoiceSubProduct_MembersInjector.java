package de.rendavia.mticket.view.viewtypes.choice;

import dagger.MembersInjector;

import de.rendavia.mticket.buyticket.product.ProductRepository;

import javax.inject.Provider;

public final class ViewTypeChoiceSubProduct_MembersInjector implements MembersInjector<ViewTypeChoiceSubProduct> {
  private final Provider<ProductRepository> productRepositoryProvider;

  public ViewTypeChoiceSubProduct_MembersInjector(Provider<ProductRepository> productRepositoryProvider) {
    this.productRepositoryProvider = productRepositoryProvider;
  }

  public static MembersInjector<ViewTypeChoiceSubProduct> create(Provider<ProductRepository> productRepositoryProvider) {
    return new ViewTypeChoiceSubProduct_MembersInjector(productRepositoryProvider);
  }

  @Override
  public void injectMembers(ViewTypeChoiceSubProduct instance) {
    injectProductRepository(instance, productRepositoryProvider.get());
  }

  public static void injectProductRepository(ViewTypeChoiceSubProduct instance, ProductRepository productRepository) {
    instance.productRepository = productRepository;
  }
}
