/*
 * Builds BackendListViewModel from the assisted key alone; it keeps no state, so each get or
 * newInstance call makes a new view model.
 */
package de.rendavia.mticket.fragment.backend;

/**
 * Dagger factory of BackendListViewModel, written as dagger-compiler writes it.
 */
public final class BackendListViewModel_Factory {
  public BackendListViewModel get(String activeBackendKey) {
    return newInstance(activeBackendKey);
  }

  public static BackendListViewModel_Factory create() {
    return new BackendListViewModel_Factory();
  }

  public static BackendListViewModel newInstance(String activeBackendKey) {
    return new BackendListViewModel(activeBackendKey);
  }
}
