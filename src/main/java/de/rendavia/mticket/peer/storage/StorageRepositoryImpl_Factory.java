/*
 * Builds StorageRepositoryImpl instances from seven providers. create wraps the providers in a
 * factory, get resolves them and calls newInstance, and newInstance calls the constructor directly
 * for callers that already hold the dependencies. The providers are kept unresolved when the
 * factory is made, so each get call reads them afresh and builds a new repository.
 */
package de.rendavia.mticket.peer.storage;

import dagger.internal.Factory;

import de.rendavia.mobileservice.customer.storage.StorageRequestHandler;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.utils.CoDispatchers;
import java.time.ZoneId;

import javax.inject.Provider;

/**
 * Dagger factory of StorageRepositoryImpl, written as dagger-compiler writes it.
 */
public final class StorageRepositoryImpl_Factory implements Factory<StorageRepositoryImpl> {
  /**
   * One provider per constructor parameter, in the constructor's order.
   */
  private final Provider<MobileShopSession> sessionProvider;
  private final Provider<StorageDao> storageDaoProvider;
  private final Provider<StorageRequestHandler> storageHandlerProvider;
  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;
  private final Provider<CoDispatchers> coDispatchersProvider;
  private final Provider<SharedPrefsWrapper> sharedPrefsProvider;
  private final Provider<ZoneId> zoneIdProvider;

  /**
   * Only stores the providers; none of them is called here.
   */
  public StorageRepositoryImpl_Factory(Provider<MobileShopSession> sessionProvider, Provider<StorageDao> storageDaoProvider, Provider<StorageRequestHandler> storageHandlerProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<SharedPrefsWrapper> sharedPrefsProvider, Provider<ZoneId> zoneIdProvider) {
    this.sessionProvider = sessionProvider;
    this.storageDaoProvider = storageDaoProvider;
    this.storageHandlerProvider = storageHandlerProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.zoneIdProvider = zoneIdProvider;
  }

  @Override
  public StorageRepositoryImpl get() {
    // Six providers are resolved here, but zoneIdProvider is passed on unresolved, so the
    // repository looks up the zone each time it parses a server time instead of fixing it at
    // creation.
    return newInstance(sessionProvider.get(), storageDaoProvider.get(), storageHandlerProvider.get(), networkTimeUtilsProvider.get(), coDispatchersProvider.get(), sharedPrefsProvider.get(), zoneIdProvider);
  }

  /**
   * Nothing is resolved until get is called on the returned factory.
   */
  public static StorageRepositoryImpl_Factory create(Provider<MobileShopSession> sessionProvider, Provider<StorageDao> storageDaoProvider, Provider<StorageRequestHandler> storageHandlerProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<SharedPrefsWrapper> sharedPrefsProvider, Provider<ZoneId> zoneIdProvider) {
    return new StorageRepositoryImpl_Factory(sessionProvider, storageDaoProvider, storageHandlerProvider, networkTimeUtilsProvider, coDispatchersProvider, sharedPrefsProvider, zoneIdProvider);
  }

  /**
   * Takes the zone as a Provider, matching the repository's constructor.
   */
  public static StorageRepositoryImpl newInstance(MobileShopSession session, StorageDao storageDao, StorageRequestHandler storageHandler, NetworkTimeUtils networkTimeUtils, CoDispatchers coDispatchers, SharedPrefsWrapper sharedPrefs, Provider<ZoneId> zoneId) {
    return new StorageRepositoryImpl(session, storageDao, storageHandler, networkTimeUtils, coDispatchers, sharedPrefs, zoneId);
  }
}
