/*
 * Builds MobileShopViewModelFactory for Dagger: it holds a provider of the view model map and, on
 * get, passes the map it yields to the constructor through newInstance.
 */
package de.rendavia.mticket.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

/**
 * Dagger factory of MobileShopViewModelFactory, written as dagger-compiler writes it.
 */
public final class MobileShopViewModelFactory_Factory implements Factory<MobileShopViewModelFactory> {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider;

  public MobileShopViewModelFactory_Factory(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider) {
    this.viewModelsProvider = viewModelsProvider;
  }

  @Override
  public MobileShopViewModelFactory get() {
    // Each get builds a new factory; keeping one instance is up to the component holding this
    // provider.
    return newInstance(viewModelsProvider.get());
  }

  public static MobileShopViewModelFactory_Factory create(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider) {
    return new MobileShopViewModelFactory_Factory(viewModelsProvider);
  }

  /**
   * A plain constructor call, usable without a provider.
   */
  public static MobileShopViewModelFactory newInstance(Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModels) {
    return new MobileShopViewModelFactory(viewModels);
  }
}
