/*
 * Fills the nineteen injected fields of an existing ManifestSyncWorker. These are request handlers
 * for the manifest, products, product presets and messages, and repositories for messages,
 * storage, products, presets, favourites, semesters, TConnect, htaccess and holidays. The rest are
 * shared preferences, the shop session, a Json instance, network time, dispatchers and the
 * htaccess header use case. Each field has its own provider, held from construction and asked for
 * a value only when injectMembers runs. injectMembers sets the fields one after another through
 * static setters, which other code can also call to put in single values.
 */
package de.rendavia.mticket.services.sync.manifest;

import dagger.MembersInjector;

import de.rendavia.mobileservice.manifest.ManifestRequestHandler;
import de.rendavia.mobileservice.messages.MessagesRequestHandler;
import de.rendavia.mobileservice.product.ProductRequestHandler;
import de.rendavia.mobileservice.productPresets.ProductPresetsRequestHandler;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository;
import de.rendavia.mticket.buyticket.product.ProductPresetRepository;
import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.buyticket.semester.SemesterRepository;
import de.rendavia.mticket.common.NetworkTimeUtilsImpl;
import de.rendavia.mticket.fragment.login.connect.TConnectRepository;
import de.rendavia.mticket.messages.MessageRepository;
import de.rendavia.mticket.model.manifest.HtaccessHeaderUseCaseImpl;
import de.rendavia.mticket.model.manifest.HtaccessRepository;
import de.rendavia.mticket.peer.manifest.HolidayRepository;
import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.utils.CoDispatchers;
import kotlinx.serialization.json.Json;

import javax.inject.Provider;

/**
 * Dagger's MembersInjector sets fields on an instance that already exists, so ManifestSyncWorker
 * is built elsewhere and filled afterwards.
 */
public final class ManifestSyncWorker_MembersInjector implements MembersInjector<ManifestSyncWorker> {
  /**
   * There is one provider per field. Adding a field means keeping this list, the constructor,
   * create, injectMembers and a setter in step.
   */
  private final Provider<ManifestRequestHandler> manifestRequestHandlerProvider;

  private final Provider<ProductRequestHandler> productRequestHandlerProvider;

  private final Provider<ProductPresetsRequestHandler> productPresetsRequestHandlerProvider;

  private final Provider<MessagesRequestHandler> messagesRequestHandlerProvider;

  /**
   * Named messagesRepositoryProvider while typed MessageRepository; its value lands in the
   * worker's messagesRepository field.
   */
  private final Provider<MessageRepository> messagesRepositoryProvider;

  /**
   * Typed StorageRepository; its value lands in the worker's customerStorageRepository field.
   */
  private final Provider<StorageRepository> customerStorageRepositoryProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<ProductPresetRepository> productPresetRepositoryProvider;

  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private final Provider<SemesterRepository> semesterRepositoryProvider;

  private final Provider<TConnectRepository> tConnectRepositoryProvider;

  /**
   * Typed SharedPrefsWrapper; its value lands in the worker's sharedPrefs field.
   */
  private final Provider<SharedPrefsWrapper> sharedPrefsProvider;

  /**
   * The worker holds whatever session instance the provider returns at injection time.
   */
  private final Provider<MobileShopSession> mobileShopSessionProvider;

  /**
   * The kotlinx.serialization Json comes from the graph, so its configuration is fixed where the
   * graph provides it, not in the worker.
   */
  private final Provider<Json> jsonProvider;

  /**
   * Asks for NetworkTimeUtilsImpl by that exact type, so the graph needs a binding for it, as
   * LogWorker's injector does.
   */
  private final Provider<NetworkTimeUtilsImpl> networkTimeUtilsProvider;

  /**
   * This is the same CoDispatchers type the request wrappers use for their io and main
   * dispatchers.
   */
  private final Provider<CoDispatchers> coDispatchersProvider;

  /**
   * This is the same HtaccessHeaderUseCaseImpl type that ResourceDownloadUseCase uses to fetch the
   * htaccess token of a resource's host.
   */
  private final Provider<HtaccessHeaderUseCaseImpl> htaccessHeaderUseCaseProvider;

  private final Provider<HtaccessRepository> htaccessRepositoryProvider;

  private final Provider<HolidayRepository> holidayRepositoryProvider;

  /**
   * Every parameter has its own provider type, so passing two in the wrong order fails to compile
   * instead of injecting a wrong value.
   */
  public ManifestSyncWorker_MembersInjector(Provider<ManifestRequestHandler> manifestRequestHandlerProvider, Provider<ProductRequestHandler> productRequestHandlerProvider, Provider<ProductPresetsRequestHandler> productPresetsRequestHandlerProvider, Provider<MessagesRequestHandler> messagesRequestHandlerProvider, Provider<MessageRepository> messagesRepositoryProvider, Provider<StorageRepository> customerStorageRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<ProductPresetRepository> productPresetRepositoryProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<SemesterRepository> semesterRepositoryProvider, Provider<TConnectRepository> tConnectRepositoryProvider, Provider<SharedPrefsWrapper> sharedPrefsProvider, Provider<MobileShopSession> mobileShopSessionProvider, Provider<Json> jsonProvider, Provider<NetworkTimeUtilsImpl> networkTimeUtilsProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<HtaccessHeaderUseCaseImpl> htaccessHeaderUseCaseProvider, Provider<HtaccessRepository> htaccessRepositoryProvider, Provider<HolidayRepository> holidayRepositoryProvider) {
    // Only stores providers; nothing is created until injectMembers.
    this.manifestRequestHandlerProvider = manifestRequestHandlerProvider;
    this.productRequestHandlerProvider = productRequestHandlerProvider;
    this.productPresetsRequestHandlerProvider = productPresetsRequestHandlerProvider;
    this.messagesRequestHandlerProvider = messagesRequestHandlerProvider;
    this.messagesRepositoryProvider = messagesRepositoryProvider;
    this.customerStorageRepositoryProvider = customerStorageRepositoryProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.productPresetRepositoryProvider = productPresetRepositoryProvider;
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
    this.semesterRepositoryProvider = semesterRepositoryProvider;
    this.tConnectRepositoryProvider = tConnectRepositoryProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.jsonProvider = jsonProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.htaccessHeaderUseCaseProvider = htaccessHeaderUseCaseProvider;
    this.htaccessRepositoryProvider = htaccessRepositoryProvider;
    this.holidayRepositoryProvider = holidayRepositoryProvider;
  }

  /**
   * create offers the same construction through a static method and returns it as the
   * MembersInjector interface type.
   */
  public static MembersInjector<ManifestSyncWorker> create(Provider<ManifestRequestHandler> manifestRequestHandlerProvider, Provider<ProductRequestHandler> productRequestHandlerProvider, Provider<ProductPresetsRequestHandler> productPresetsRequestHandlerProvider, Provider<MessagesRequestHandler> messagesRequestHandlerProvider, Provider<MessageRepository> messagesRepositoryProvider, Provider<StorageRepository> customerStorageRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<ProductPresetRepository> productPresetRepositoryProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<SemesterRepository> semesterRepositoryProvider, Provider<TConnectRepository> tConnectRepositoryProvider, Provider<SharedPrefsWrapper> sharedPrefsProvider, Provider<MobileShopSession> mobileShopSessionProvider, Provider<Json> jsonProvider, Provider<NetworkTimeUtilsImpl> networkTimeUtilsProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<HtaccessHeaderUseCaseImpl> htaccessHeaderUseCaseProvider, Provider<HtaccessRepository> htaccessRepositoryProvider, Provider<HolidayRepository> holidayRepositoryProvider) {
    // Passes the same parameters, in the same order, on to the constructor unchanged.
    return new ManifestSyncWorker_MembersInjector(manifestRequestHandlerProvider, productRequestHandlerProvider, productPresetsRequestHandlerProvider, messagesRequestHandlerProvider, messagesRepositoryProvider, customerStorageRepositoryProvider, productRepositoryProvider, productPresetRepositoryProvider, favoriteRepositoryProvider, semesterRepositoryProvider, tConnectRepositoryProvider, sharedPrefsProvider, mobileShopSessionProvider, jsonProvider, networkTimeUtilsProvider, coDispatchersProvider, htaccessHeaderUseCaseProvider, htaccessRepositoryProvider, holidayRepositoryProvider);
  }

  /**
   * This is the single MembersInjector method; it reads no worker state and only writes fields.
   */
  @Override
  public void injectMembers(ManifestSyncWorker instance) {
    // Each get() happens here, once per injected worker. With an unscoped binding the worker
    // receives a new instance; with a scoped one it shares the graph's instance.
    injectManifestRequestHandler(instance, manifestRequestHandlerProvider.get());
    injectProductRequestHandler(instance, productRequestHandlerProvider.get());
    injectProductPresetsRequestHandler(instance, productPresetsRequestHandlerProvider.get());
    injectMessagesRequestHandler(instance, messagesRequestHandlerProvider.get());
    // Values are fetched and written in field order, so if a provider throws, the fields before it
    // stay set and the rest stay unset.
    injectMessagesRepository(instance, messagesRepositoryProvider.get());
    injectCustomerStorageRepository(instance, customerStorageRepositoryProvider.get());
    injectProductRepository(instance, productRepositoryProvider.get());
    injectProductPresetRepository(instance, productPresetRepositoryProvider.get());
    injectFavoriteRepository(instance, favoriteRepositoryProvider.get());
    injectSemesterRepository(instance, semesterRepositoryProvider.get());
    injectTConnectRepository(instance, tConnectRepositoryProvider.get());
    injectSharedPrefs(instance, sharedPrefsProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectJson(instance, jsonProvider.get());
    // LogWorker's injector asks for the same NetworkTimeUtilsImpl type, so both workers get this
    // value from the same kind of provider.
    injectNetworkTimeUtils(instance, networkTimeUtilsProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
    injectHtaccessHeaderUseCase(instance, htaccessHeaderUseCaseProvider.get());
    injectHtaccessRepository(instance, htaccessRepositoryProvider.get());
    // Once this returns, all nineteen fields hold provider values.
    injectHolidayRepository(instance, holidayRepositoryProvider.get());
  }

  /**
   * Static setters like this one assign the field directly, so each of these fields must stay
   * non-private and visible from this package.
   */
  public static void injectManifestRequestHandler(ManifestSyncWorker instance, ManifestRequestHandler manifestRequestHandler) {
    instance.manifestRequestHandler = manifestRequestHandler;
  }

  /**
   * Calling any setter after injectMembers overwrites the value set there, since each one is a
   * plain assignment.
   */
  public static void injectProductRequestHandler(ManifestSyncWorker instance, ProductRequestHandler productRequestHandler) {
    instance.productRequestHandler = productRequestHandler;
  }

  public static void injectProductPresetsRequestHandler(ManifestSyncWorker instance, ProductPresetsRequestHandler productPresetsRequestHandler) {
    instance.productPresetsRequestHandler = productPresetsRequestHandler;
  }

  public static void injectMessagesRequestHandler(ManifestSyncWorker instance, MessagesRequestHandler messagesRequestHandler) {
    instance.messagesRequestHandler = messagesRequestHandler;
  }

  public static void injectMessagesRepository(ManifestSyncWorker instance, MessageRepository messagesRepository) {
    instance.messagesRepository = messagesRepository;
  }

  public static void injectCustomerStorageRepository(ManifestSyncWorker instance, StorageRepository customerStorageRepository) {
    instance.customerStorageRepository = customerStorageRepository;
  }

  public static void injectProductRepository(ManifestSyncWorker instance, ProductRepository productRepository) {
    instance.productRepository = productRepository;
  }

  public static void injectProductPresetRepository(ManifestSyncWorker instance, ProductPresetRepository productPresetRepository) {
    instance.productPresetRepository = productPresetRepository;
  }

  public static void injectFavoriteRepository(ManifestSyncWorker instance, FavoriteRepository favoriteRepository) {
    instance.favoriteRepository = favoriteRepository;
  }

  public static void injectSemesterRepository(ManifestSyncWorker instance, SemesterRepository semesterRepository) {
    instance.semesterRepository = semesterRepository;
  }

  public static void injectTConnectRepository(ManifestSyncWorker instance, TConnectRepository tConnectRepository) {
    instance.tConnectRepository = tConnectRepository;
  }

  /**
   * sharedPrefs receives the SharedPrefsWrapper, not Android's SharedPreferences itself.
   */
  public static void injectSharedPrefs(ManifestSyncWorker instance, SharedPrefsWrapper sharedPrefs) {
    instance.sharedPrefs = sharedPrefs;
  }

  public static void injectMobileShopSession(ManifestSyncWorker instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }

  public static void injectJson(ManifestSyncWorker instance, Json json) {
    instance.json = json;
  }

  public static void injectNetworkTimeUtils(ManifestSyncWorker instance, NetworkTimeUtilsImpl networkTimeUtils) {
    instance.networkTimeUtils = networkTimeUtils;
  }

  public static void injectCoDispatchers(ManifestSyncWorker instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }

  /**
   * Takes the concrete HtaccessHeaderUseCaseImpl, so any value passed here must be that type or a
   * subtype.
   */
  public static void injectHtaccessHeaderUseCase(ManifestSyncWorker instance, HtaccessHeaderUseCaseImpl htaccessHeaderUseCase) {
    instance.htaccessHeaderUseCase = htaccessHeaderUseCase;
  }

  public static void injectHtaccessRepository(ManifestSyncWorker instance, HtaccessRepository htaccessRepository) {
    instance.htaccessRepository = htaccessRepository;
  }

  /**
   * A null argument is stored as given, as in every setter here.
   */
  public static void injectHolidayRepository(ManifestSyncWorker instance, HolidayRepository holidayRepository) {
    instance.holidayRepository = holidayRepository;
  }
}
