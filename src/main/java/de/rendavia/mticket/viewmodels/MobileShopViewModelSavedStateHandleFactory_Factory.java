/*
 * Builds MobileShopViewModelSavedStateHandleFactory from two map providers and the caller's owner
 * and default arguments. It has no argument-free get, because the owner and arguments exist only
 * at call time. get takes them as parameters, and newInstance passes all four values to the
 * constructor.
 */
package de.rendavia.mticket.viewmodels;

import android.os.Bundle;
import androidx.lifecycle.ViewModel;
import androidx.savedstate.SavedStateRegistryOwner;

import java.util.Map;

import javax.inject.Provider;

/**
 * Dagger factory of MobileShopViewModelSavedStateHandleFactory, written as dagger-compiler writes it.
 */
public final class MobileShopViewModelSavedStateHandleFactory_Factory {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider;

  /**
   * The saved-state factories' map, read on each get alongside the view model map.
   */
  private final Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> savedStateFactoriesProvider;

  public MobileShopViewModelSavedStateHandleFactory_Factory(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider, Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> savedStateFactoriesProvider) {
    this.viewModelsProvider = viewModelsProvider;
    this.savedStateFactoriesProvider = savedStateFactoriesProvider;
  }

  /**
   * Each call reads both maps and returns a new factory for this owner; a null defaultArgs is
   * passed on as is.
   */
  public MobileShopViewModelSavedStateHandleFactory get(SavedStateRegistryOwner owner, Bundle defaultArgs) {
    return newInstance(viewModelsProvider.get(), savedStateFactoriesProvider.get(), owner, defaultArgs);
  }

  /**
   * create only stores the providers; nothing is read until get.
   */
  public static MobileShopViewModelSavedStateHandleFactory_Factory create(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider, Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> savedStateFactoriesProvider) {
    return new MobileShopViewModelSavedStateHandleFactory_Factory(viewModelsProvider, savedStateFactoriesProvider);
  }

  /**
   * A plain constructor call with the four values in constructor order.
   */
  public static MobileShopViewModelSavedStateHandleFactory newInstance(Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModels, Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>> savedStateFactories, SavedStateRegistryOwner owner, Bundle defaultArgs) {
    return new MobileShopViewModelSavedStateHandleFactory(viewModels, savedStateFactories, owner, defaultArgs);
  }
}
