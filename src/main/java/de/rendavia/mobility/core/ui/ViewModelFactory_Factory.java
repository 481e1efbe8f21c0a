/*
 * Builds ViewModelFactory instances for its assisted factory. The owner and default arguments come
 * from the caller of get, and the two view model maps come from the providers held here. Each get
 * resolves both map providers again and creates a new ViewModelFactory, so no factory instance is
 * shared between owners. The static create and newInstance methods build this class or a
 * ViewModelFactory directly.
 */
package de.rendavia.mobility.core.ui;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.savedstate.SavedStateRegistryOwner;

import java.util.Map;

import javax.inject.Provider;

public final class ViewModelFactory_Factory {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider;

  private final Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> savedStateViewModelsProvider;

  public ViewModelFactory_Factory(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider,
      Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> savedStateViewModelsProvider) {
    this.viewModelsProvider = viewModelsProvider;
    this.savedStateViewModelsProvider = savedStateViewModelsProvider;
  }

  /**
   * defaultArgs may be null, which matches the nullable Bundle parameter of ViewModelFactory.
   */
  public ViewModelFactory get(SavedStateRegistryOwner owner, Bundle defaultArgs) {
    // Arguments follow the constructor order: plain providers first, then saved-state factories.
    return newInstance(owner, defaultArgs, viewModelsProvider.get(), savedStateViewModelsProvider.get());
  }

  public static ViewModelFactory_Factory create(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider,
      Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> savedStateViewModelsProvider) {
    return new ViewModelFactory_Factory(viewModelsProvider, savedStateViewModelsProvider);
  }

  public static ViewModelFactory newInstance(SavedStateRegistryOwner owner, Bundle defaultArgs,
      Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModels,
      Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>> savedStateViewModels) {
    return new ViewModelFactory(owner, defaultArgs, viewModels, savedStateViewModels);
  }
}
