/*
 * Builds and holds the app's object graph with Dagger. A factory takes the application Context and
 * a CoroutineScope, and the component wires every DAO, repository, request handler, view-model
 * factory and worker dependency from those two values. Construction runs five initialize stages in
 * a fixed order, and each stage stores Provider objects in fields that later stages, the getters
 * and the inject helpers read. Caching providers (DoubleCheck, SingleCheck) make the database,
 * preferences, network component, session and a few helpers single objects for the component's
 * life, while most repositories and DAOs are built anew on every request. Public getters return
 * objects, and inject methods fill fields of fragments, workers and wrappers that are constructed
 * outside the graph.
 */
package de.rendavia.mticket.di.product;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.ViewModel;
import androidx.work.WorkManager;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SetFactory;
import dagger.internal.SingleCheck;

import de.rendavia.mobileservice.buy.BuyRequestHandler;
import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.customer.accountdeletion.AccountDeletionRequestHandler;
import de.rendavia.mobileservice.customer.current.CustomerCurrentRequestHandler;
import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler;
import de.rendavia.mobileservice.customer.email.EmailRequestHandler;
import de.rendavia.mobileservice.customer.login.CustomerLoginRequestHandler;
import de.rendavia.mobileservice.customer.passwordreset.ForgotPasswordRequestHandler;
import de.rendavia.mobileservice.customer.storage.StorageRequestHandler;
import de.rendavia.mobileservice.log.LogRequestHandler;
import de.rendavia.mobileservice.login.LoginRequestHandler;
import de.rendavia.mobileservice.manifest.ManifestRequestHandler;
import de.rendavia.mobileservice.messages.MessagesRequestHandler;
import de.rendavia.mobileservice.payment.PaymentRequestHandler;
import de.rendavia.mobileservice.product.ProductRequestHandler;
import de.rendavia.mobileservice.productPresets.ProductPresetsRequestHandler;
import de.rendavia.mobileservice.receipt.ReceiptRequestHandler;
import de.rendavia.mobileservice.resource.ResourceRequestHandler;
import de.rendavia.mobileservice.subsciptions.SubscriptionRequestHandler;
import de.rendavia.mobileservice.sync.SyncRequestHandler;
import de.rendavia.mobileservice.tconnect.TConnectRequestHandler;
import de.rendavia.mobileservice.ticket.TicketRequestHandler;
import de.rendavia.mobility.core.exceptionhandling.ExceptionUiHandler;
import de.rendavia.mobility.core.ui.ExceptionHandlingUiComponent;
import de.rendavia.mobility.core.ui.ExceptionHandlingUiComponent_Factory;
import de.rendavia.mobility.subscription.ui.SubscriptionUiComponent;
import de.rendavia.mobility.ticket.api.GetTicketSecurityProviderUseCase;
import de.rendavia.mobility.ticket.api.ShowTicketUseCase;
import de.rendavia.mobility.ticket.api.TicketSecurityProviderKey;
import de.rendavia.mobility.ticket.ui.NopTicketSecurityProvider;
import de.rendavia.mobility.ticket.ui.NopTicketSecurityProvider_Factory;
import de.rendavia.mobility.ticket.ui.TicketRenderingComponent;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseCartFragment_MembersInjector;
import de.rendavia.mticket.BaseCartViewModel;
import de.rendavia.mticket.BaseCartViewModel_Factory;
import de.rendavia.mticket.BaseMessageFragment;
import de.rendavia.mticket.BaseMessageFragment_MembersInjector;
import de.rendavia.mticket.RenteroLibraryProductMatcher;
import de.rendavia.mticket.RenteroLibraryProductMatcherWrapperImpl;
import de.rendavia.mticket.RenteroLibraryProductMatcherWrapperImpl_MembersInjector;
import de.rendavia.mticket.RenteroLibraryProductMatcher_Factory;
import de.rendavia.mticket.RenteroLibraryProductPresetMatcher;
import de.rendavia.mticket.RenteroLibraryProductPresetMatcherWrapperImpl;
import de.rendavia.mticket.RenteroLibraryProductPresetMatcherWrapperImpl_MembersInjector;
import de.rendavia.mticket.RenteroLibraryProductPresetMatcher_Factory;
import de.rendavia.mticket.buyticket.category.CategoryRepositoryImpl;
import de.rendavia.mticket.buyticket.category.CategoryRepositoryImpl_Factory;
import de.rendavia.mticket.buyticket.credit.CreditInfoDao;
import de.rendavia.mticket.buyticket.credit.CreditRepositoryImpl;
import de.rendavia.mticket.buyticket.credit.CreditRepositoryImpl_Factory;
import de.rendavia.mticket.buyticket.dashboard.DashboardViewModel;
import de.rendavia.mticket.buyticket.dashboard.DashboardViewModelModule_Companion_WorkManagerFactory;
import de.rendavia.mticket.buyticket.dashboard.DashboardViewModel_Factory;
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepositoryImpl;
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepositoryImpl_Factory;
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepositoryWrapperImpl;
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepositoryWrapperImpl_MembersInjector;
import de.rendavia.mticket.buyticket.favorite.FavoriteDao;
import de.rendavia.mticket.buyticket.favorite.FavoriteListFragment;
import de.rendavia.mticket.buyticket.favorite.FavoriteListFragment_MembersInjector;
import de.rendavia.mticket.buyticket.favorite.FavoriteListViewModel;
import de.rendavia.mticket.buyticket.favorite.FavoriteListViewModel_Factory;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepositoryImpl;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepositoryImpl_Factory;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepositoryWrapperImpl;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepositoryWrapperImpl_Factory;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepositoryWrapperImpl_MembersInjector;
import de.rendavia.mticket.buyticket.login.LoginViewModel;
import de.rendavia.mticket.buyticket.login.LoginViewModel_Factory;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment_MembersInjector;
import de.rendavia.mticket.buyticket.payment.PaymentMethodHandler;
import de.rendavia.mticket.buyticket.payment.PaymentMethodHandler_Factory;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.buyticket.payment.PaymentViewModel;
import de.rendavia.mticket.buyticket.payment.PaymentViewModel_Factory;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentMethodManager;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentMethodManager_Factory;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepositoryImpl;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepositoryImpl_Factory;
import de.rendavia.mticket.buyticket.product.BuyRequestUseCase;
import de.rendavia.mticket.buyticket.product.BuyRequestUseCase_Factory;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment_MembersInjector;
import de.rendavia.mticket.buyticket.product.ExternalProductViewModel;
import de.rendavia.mticket.buyticket.product.ExternalProductViewModel_Factory;
import de.rendavia.mticket.buyticket.product.FavoriteManager;
import de.rendavia.mticket.buyticket.product.FavoriteManager_Factory;
import de.rendavia.mticket.buyticket.product.FavoriteManager_Factory_Impl;
import de.rendavia.mticket.buyticket.product.ProceedButtonChangeUseCaseImpl;
import de.rendavia.mticket.buyticket.product.ProceedButtonChangeUseCaseImpl_Factory;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment_MembersInjector;
import de.rendavia.mticket.buyticket.product.ProductPresetRepositoryImpl;
import de.rendavia.mticket.buyticket.product.ProductPresetRepositoryImpl_Factory;
import de.rendavia.mticket.buyticket.product.ProductPresetRepositoryWrapper;
import de.rendavia.mticket.buyticket.product.ProductPresetRepositoryWrapper_MembersInjector;
import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.buyticket.product.ProductRepositoryImpl;
import de.rendavia.mticket.buyticket.product.ProductRepositoryImpl_Factory;
import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapperImpl;
import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapperImpl_MembersInjector;
import de.rendavia.mticket.buyticket.product.ProductViewModel;
import de.rendavia.mticket.buyticket.product.ProductViewModel_Factory;
import de.rendavia.mticket.buyticket.product.ProductViewModel_Factory_Impl;
import de.rendavia.mticket.buyticket.product.QuickCheckoutButtonChangeUseCaseImpl;
import de.rendavia.mticket.buyticket.product.QuickCheckoutButtonChangeUseCaseImpl_Factory;
import de.rendavia.mticket.buyticket.productlist.FillCategoryTreeWithProductsUseCaseImpl;
import de.rendavia.mticket.buyticket.productlist.FillCategoryTreeWithProductsUseCaseImpl_Factory;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment_MembersInjector;
import de.rendavia.mticket.buyticket.productlist.ProductListViewModel;
import de.rendavia.mticket.buyticket.productlist.ProductListViewModel_Factory;
import de.rendavia.mticket.buyticket.productlist.ProductListViewModel_Factory_Impl;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment_MembersInjector;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherViewModel;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherViewModel_Factory;
import de.rendavia.mticket.buyticket.semester.SemesterDao;
import de.rendavia.mticket.buyticket.semester.SemesterRepositoryImpl;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment_MembersInjector;
import de.rendavia.mticket.buyticket.summary.SummaryViewModel;
import de.rendavia.mticket.buyticket.summary.SummaryViewModel_Factory;
import de.rendavia.mticket.common.DefaultJsonModule_Companion_NetworkComponentFactory;
import de.rendavia.mticket.common.LogMessageRepositoryImpl;
import de.rendavia.mticket.common.LogMessageRepositoryImpl_Factory;
import de.rendavia.mticket.common.LogMessageRepositoryWrapper;
import de.rendavia.mticket.common.LogMessageRepositoryWrapper_MembersInjector;
import de.rendavia.mticket.common.NetworkTimeModule_Companion_TimeProviderFactory;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.common.NetworkTimeUtilsImpl;
import de.rendavia.mticket.common.NetworkTimeUtilsImpl_Factory;
import de.rendavia.mticket.crypto.SharedPrefsCryptoMigration;
import de.rendavia.mticket.crypto.SharedPrefsCryptoMigration_MembersInjector;
import de.rendavia.mticket.dao.LocationDao;
import de.rendavia.mticket.database.DatabaseModule;
import de.rendavia.mticket.database.DatabaseModule_CreditInfoDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_FavoriteDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_HolidayDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_HtaccesDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_InvocationDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_LocationDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_LogMessageDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_MessageDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_MetaDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_ProductDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_ProductPresetDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_ProvideRoomDatabaseFactory;
import de.rendavia.mticket.database.DatabaseModule_ResourceDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_SemesterDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_StorageDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_TconnectDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_TicketDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_TicketUserDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_TopSellerDaoFactory;
import de.rendavia.mticket.database.DatabaseModule_TripDaoFactory;
import de.rendavia.mticket.database.MobileShopRoomDatabase;
import de.rendavia.mticket.database.migration.LegacyMigrations;
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper;
import de.rendavia.mticket.database.migration.SQLiteToRoomMigrationHelper_MembersInjector;
import de.rendavia.mticket.debug.DebugOptionsFragment;
import de.rendavia.mticket.di.core.ExceptionUiHandlersModule_Companion_ProvideInformativeExceptionHandlerFactory;
import de.rendavia.mticket.di.core.ExceptionUiHandlersModule_Companion_TicketExceptionHandlerFactory;
import de.rendavia.mticket.di.product.app.MobileShopActivity;
import de.rendavia.mticket.dialog.ResubmitMailAction;
import de.rendavia.mticket.dialog.ResubmitMailAction_MembersInjector;
import de.rendavia.mticket.fragment.backend.BackendListFragment;
import de.rendavia.mticket.fragment.backend.BackendListFragment_MembersInjector;
import de.rendavia.mticket.fragment.backend.BackendListViewModelModule;
import de.rendavia.mticket.fragment.backend.BackendListViewModelModule_BackendListViewModelFactory_Impl;
import de.rendavia.mticket.fragment.backend.BackendListViewModel_Factory;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.fragment.context.CartContextStorage_Factory;
import de.rendavia.mticket.fragment.credit.CreditListFragment;
import de.rendavia.mticket.fragment.credit.CreditListFragment_MembersInjector;
import de.rendavia.mticket.fragment.credit.CreditListViewModel;
import de.rendavia.mticket.fragment.credit.CreditListViewModel_Factory;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment_MembersInjector;
import de.rendavia.mticket.fragment.customerdata.CustomerDataViewModel;
import de.rendavia.mticket.fragment.customerdata.CustomerDataViewModel_Factory;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment_MembersInjector;
import de.rendavia.mticket.fragment.debug.invocation.InvocationListFragment;
import de.rendavia.mticket.fragment.debug.invocation.InvocationListFragment_MembersInjector;
import de.rendavia.mticket.fragment.debug.invocation.InvocationListViewModel;
import de.rendavia.mticket.fragment.debug.invocation.InvocationListViewModel_Factory;
import de.rendavia.mticket.fragment.debug.invocation.InvocationRepositoryImpl;
import de.rendavia.mticket.fragment.debug.invocation.InvocationRepositoryImpl_Factory;
import de.rendavia.mticket.fragment.debug.invocation.InvocationRepositoryWrapper;
import de.rendavia.mticket.fragment.debug.invocation.InvocationRepositoryWrapper_MembersInjector;
import de.rendavia.mticket.fragment.deleteaccount.AccountDeletionFragment;
import de.rendavia.mticket.fragment.deleteaccount.AccountDeletionFragment_MembersInjector;
import de.rendavia.mticket.fragment.deleteaccount.AccountDeletionViewModel;
import de.rendavia.mticket.fragment.deleteaccount.AccountDeletionViewModel_Factory;
import de.rendavia.mticket.fragment.location.LocationFragment;
import de.rendavia.mticket.fragment.location.LocationFragment_MembersInjector;
import de.rendavia.mticket.fragment.location.LocationRepositoryImpl;
import de.rendavia.mticket.fragment.location.LocationRepositoryImpl_Factory;
import de.rendavia.mticket.fragment.location.LocationViewModel;
import de.rendavia.mticket.fragment.location.LocationViewModel_Factory;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.login.LoginFragment_MembersInjector;
import de.rendavia.mticket.fragment.login.connect.TConnectRepository;
import de.rendavia.mticket.fragment.login.connect.TConnectRepositoryImpl;
import de.rendavia.mticket.fragment.login.connect.TConnectRepositoryImpl_Factory;
import de.rendavia.mticket.fragment.password.CustomerLoginCredentialsFragment;
import de.rendavia.mticket.fragment.password.CustomerLoginCredentialsFragment_MembersInjector;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment_MembersInjector;
import de.rendavia.mticket.fragment.receipt.ReceiptViewModel;
import de.rendavia.mticket.fragment.receipt.ReceiptViewModel_Factory;
import de.rendavia.mticket.fragment.tconnect.TConnectClientListFragment;
import de.rendavia.mticket.fragment.tconnect.TConnectClientListFragment_MembersInjector;
import de.rendavia.mticket.fragment.tconnect.TConnectClientListViewModel;
import de.rendavia.mticket.fragment.tconnect.TConnectClientListViewModel_Factory;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment_MembersInjector;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment_MembersInjector;
import de.rendavia.mticket.fragment.ticketlist.TicketListViewModel_Factory;
import de.rendavia.mticket.fragment.ticketlist.TicketViewModelModule;
import de.rendavia.mticket.fragment.ticketlist.TicketViewModelModule_TicketListViewModelFactory_Impl;
import de.rendavia.mticket.fragment.ticketuser.TicketUserEditFragment;
import de.rendavia.mticket.fragment.ticketuser.TicketUserEditFragment_MembersInjector;
import de.rendavia.mticket.fragment.ticketuser.TicketUserEditViewModel;
import de.rendavia.mticket.fragment.ticketuser.TicketUserEditViewModel_Factory;
import de.rendavia.mticket.fragment.ticketuser.TicketUserListFragment;
import de.rendavia.mticket.fragment.ticketuser.TicketUserListFragment_MembersInjector;
import de.rendavia.mticket.fragment.ticketuser.TicketUserListViewModel;
import de.rendavia.mticket.fragment.ticketuser.TicketUserListViewModel_Factory;
import de.rendavia.mticket.fragment.ticketuser.TicketUserModule_Companion_FileDirFactory;
import de.rendavia.mticket.fragment.trip.ConnectTripWithTicketMetaUseCaseImpl;
import de.rendavia.mticket.fragment.trip.ConnectTripWithTicketMetaUseCaseImpl_Factory;
import de.rendavia.mticket.fragment.trip.TripFragment;
import de.rendavia.mticket.fragment.trip.TripFragmentViewModel_Factory;
import de.rendavia.mticket.fragment.trip.TripFragment_MembersInjector;
import de.rendavia.mticket.fragment.trip.TripViewModelModule;
import de.rendavia.mticket.fragment.trip.TripViewModelModule_TripFragmentViewModelFactory_Impl;
import de.rendavia.mticket.fragment.web.EosWebViewClient;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment_MembersInjector;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel_Factory;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserViewModel_Factory_Impl;
import de.rendavia.mticket.helper.BackendChangeUseCaseImpl;
import de.rendavia.mticket.helper.CoilDrawableWrapper;
import de.rendavia.mticket.helper.CoilDrawableWrapper_Factory;
import de.rendavia.mticket.messages.MessageDao;
import de.rendavia.mticket.messages.MessageRepositoryImpl;
import de.rendavia.mticket.messages.MessageRepositoryImpl_Factory;
import de.rendavia.mticket.messages.MessageViewModel;
import de.rendavia.mticket.messages.MessageViewModel_Factory;
import de.rendavia.mticket.model.manifest.HtaccessHeaderUseCaseImpl;
import de.rendavia.mticket.model.manifest.HtaccessRepository;
import de.rendavia.mticket.model.manifest.HtaccessRepositoryImpl;
import de.rendavia.mticket.model.manifest.HtaccessRepositoryImpl_Factory;
import de.rendavia.mticket.model.manifest.HtaccessRepositoryWrapper;
import de.rendavia.mticket.model.manifest.HtaccessRepositoryWrapper_MembersInjector;
import de.rendavia.mticket.model.product.BaseProductDao;
import de.rendavia.mticket.model.ticket.security.TicketSecurityModule;
import de.rendavia.mticket.model.ticket.security.TicketSecurityModule_Companion_SecurityProviderFactory;
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;
import de.rendavia.mticket.model.ticketuser.TicketUserDao;
import de.rendavia.mticket.model.ticketuser.TicketUserRepositoryImpl;
import de.rendavia.mticket.model.ticketuser.TicketUserRepositoryImpl_Factory;
import de.rendavia.mticket.network.AuthProviderImpl;
import de.rendavia.mticket.network.AuthProviderImpl_Factory;
import de.rendavia.mticket.network.NetworkModule_Companion_ForgotPasswordHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetAccountDeletionRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetBuyRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetCartPriceRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetCustomerCurrentHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetCustomerDataRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetCustomerLoginCredentialsRequestHelperFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetEmailRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetManifestRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetProductRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetReceiptRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetSubscriptionRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetTConnectRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_GetTicketRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_LogHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_LoginHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_MessageHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_NetworkComponentFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_PaymentRequestHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_ProductPresetHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_ResourceHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_StorageHandlerFactory;
import de.rendavia.mticket.network.NetworkModule_Companion_SynHandlerFactory;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.options.InfoOptionViewModel;
import de.rendavia.mticket.options.InfoOptionViewModel_Factory;
import de.rendavia.mticket.options.items.CustomerOptionItemHelper;
import de.rendavia.mticket.options.items.CustomerOptionItemHelper_MembersInjector;
import de.rendavia.mticket.peer.LogMessageDao;
import de.rendavia.mticket.peer.invocation.InvocationDao;
import de.rendavia.mticket.peer.manifest.HolidayDao;
import de.rendavia.mticket.peer.manifest.HolidayRepositoryImpl;
import de.rendavia.mticket.peer.manifest.HtaccessDao;
import de.rendavia.mticket.peer.product.ProductPresetDao;
import de.rendavia.mticket.peer.product.TopSellerDao;
import de.rendavia.mticket.peer.resource.ResourceDao;
import de.rendavia.mticket.peer.storage.StorageDao;
import de.rendavia.mticket.peer.storage.StorageRepositoryImpl;
import de.rendavia.mticket.peer.storage.StorageRepositoryImpl_Factory;
import de.rendavia.mticket.peer.storage.StorageRepositoryWrapper;
import de.rendavia.mticket.peer.storage.StorageRepositoryWrapperImpl;
import de.rendavia.mticket.peer.tconnect.TConnectServerDao;
import de.rendavia.mticket.peer.ticket.TicketDao;
import de.rendavia.mticket.peer.ticket.TicketMetaDao;
import de.rendavia.mticket.peer.ticket.TicketMetaRepository;
import de.rendavia.mticket.peer.ticket.TicketMetaRepositoryImpl;
import de.rendavia.mticket.peer.ticket.TicketMetaRepositoryImpl_Factory;
import de.rendavia.mticket.peer.ticket.TicketMetaRepositoryWrapperImpl;
import de.rendavia.mticket.peer.ticket.TicketMetaRepositoryWrapperImpl_MembersInjector;
import de.rendavia.mticket.peer.ticket.TicketRepositoryImpl;
import de.rendavia.mticket.peer.ticket.TicketRepositoryImpl_Factory;
import de.rendavia.mticket.peer.ticket.TicketRepositoryWrapperImpl;
import de.rendavia.mticket.peer.ticket.TicketRepositoryWrapperImpl_MembersInjector;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper_Factory;
import de.rendavia.mticket.peer.trip.TripDao;
import de.rendavia.mticket.peer.trip.TripRepositoryImpl;
import de.rendavia.mticket.peer.trip.TripRepositoryImpl_Factory;
import de.rendavia.mticket.request.customer.CustomerCurrentRequestWrapper;
import de.rendavia.mticket.request.tconnect.TConnectClientAuthRequestWrapper;
import de.rendavia.mticket.services.log.LogWorker;
import de.rendavia.mticket.services.log.LogWorker_MembersInjector;
import de.rendavia.mticket.services.resources.ResourceDownloadUseCase;
import de.rendavia.mticket.services.resources.ResourceRepositoryImpl;
import de.rendavia.mticket.services.resources.ResourceRepositoryImpl_Factory;
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper;
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper_Factory;
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper_MembersInjector;
import de.rendavia.mticket.services.resources.ResourceWorker;
import de.rendavia.mticket.services.resources.ResourceWorker_MembersInjector;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncScheduler;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncScheduler_Factory;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncWorker;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncWorker_MembersInjector;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadStateReceiverImpl;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadWorker;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadWorker_MembersInjector;
import de.rendavia.mticket.services.sync.tickets.TicketSyncWorker;
import de.rendavia.mticket.services.sync.tickets.TicketSyncWorker_MembersInjector;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateWorker;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateWorker_MembersInjector;
import de.rendavia.mticket.session.LoginHelper;
import de.rendavia.mticket.session.LoginHelper_Factory;
import de.rendavia.mticket.session.LogoutHelper;
import de.rendavia.mticket.session.LogoutHelper_Factory;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.session.MobileShopSession_Factory;
import de.rendavia.mticket.sharedprefs.SharedPrefsModule;
import de.rendavia.mticket.sharedprefs.SharedPrefsModule_ProvideSharedPreferencesFactory;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper_Factory;
import de.rendavia.mticket.subscription.MobileShopSubscriptionUseCases;
import de.rendavia.mticket.subscription.MobileShopSubscriptionUseCases_Factory;
import de.rendavia.mticket.subscription.MobilitySubscriptionModule_Companion_CreateSubscriptionUiComponentFactory;
import de.rendavia.mticket.subscription.PaymentMethodAppearanceMapper;
import de.rendavia.mticket.subscription.PaymentMethodAppearanceMapper_Factory;
import de.rendavia.mticket.ticket.MobileShopTicketUseCases;
import de.rendavia.mticket.ticket.MobilityTicketModule_Companion_CreateTicketRenderingComponentFactory;
import de.rendavia.mticket.ticket.MobilityTicketModule_Companion_ShowTicketUseCaseFactory;
import de.rendavia.mticket.ticket.MobilityTicketModule_Companion_ZoneIdFactory;
import de.rendavia.mticket.ticket.MultiplexGetTicketSecurityProviderUseCase;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticket.RenteroTicketActivity_MembersInjector;
import de.rendavia.mticket.utils.CoDispatchersImpl;
import de.rendavia.mticket.utils.CoDispatchersImpl_Factory;
import de.rendavia.mticket.utils.TimeProviderImpl;
import de.rendavia.mticket.utils.TimeProviderImpl_Factory;
import de.rendavia.mticket.view.viewtypes.ViewTypeDateFixed;
import de.rendavia.mticket.view.viewtypes.ViewTypeDateFixed_MembersInjector;
import de.rendavia.mticket.view.viewtypes.ViewTypeTicketUser;
import de.rendavia.mticket.view.viewtypes.ViewTypeTicketUser_MembersInjector;
import de.rendavia.mticket.view.viewtypes.choice.ViewTypeChoiceSubProduct;
import de.rendavia.mticket.view.viewtypes.choice.ViewTypeChoiceSubProduct_MembersInjector;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory_Factory;
import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory;
import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory_Factory;
import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory_Factory_Impl;
import de.rendavia.mticket.viewmodels.SavedStateViewModelFactory;
import de.rendavia.networktime.TimeProvider;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.serialization.json.Json;

/**
 * Holder for the component factory; the private constructor keeps the holder itself from being
 * instantiated, so callers reach the graph only through factory().
 */
public final class DaggerMainComponent {
  private DaggerMainComponent() {}

  /**
   * Returns a new, stateless Factory on every call. Two create() calls, through one factory or
   * two, give two independent graphs, each with its own cached database, preferences, network
   * component and session.
   */
  public static MainComponent.Factory factory() {
    return new Factory();
  }

  /**
   * Supplies the two runtime values the graph cannot build itself, and makes fresh DatabaseModule
   * and SharedPrefsModule objects for every component it creates.
   */
  private static final class Factory implements MainComponent.Factory {
    @Override
    public MainComponent create(
        Context appContext, kotlinx.coroutines.CoroutineScope scope) {
      // Both checks throw NullPointerException before any wiring starts, so a null context or
      // scope never reaches the modules or InstanceFactory.
      Preconditions.checkNotNull(appContext);
      Preconditions.checkNotNull(scope);
      // Module objects are created here per component and are not shared, so nothing links
      // components made by separate create() calls.
      return new MainComponentImpl(new DatabaseModule(), new SharedPrefsModule(), appContext, scope);
    }
  }

  /**
   * Implements MainComponent by keeping one Provider field per binding, plus private helper
   * methods that build the same objects directly for getters and inject methods. Fields are
   * assigned only in the constructor's five initialize calls; none is reassigned afterwards, so
   * every getter and injector sees the same wiring.
   */
  private static final class MainComponentImpl implements MainComponent {
    /**
     * Kept as a plain field for the helpers that pass the scope straight into constructors and
     * injectors; scopeProvider wraps the same object for provider-based wiring.
     */
    private final CoroutineScope scope;

    /**
     * Read directly by helpers that call module methods with the context, such as timeProvider(),
     * fileDir() and getTicketSecurityProvider(); appContextProvider wraps the same object.
     */
    private final Context appContext;

    private final MainComponentImpl mainComponentImpl = this;

    /**
     * Wrapped in DoubleCheck, so the first get() opens the Room database and every DAO provider
     * and DAO helper below reuses that single instance for the component's life.
     */
    private Provider<MobileShopRoomDatabase> provideRoomDatabaseProvider;

    /**
     * Stored because the direct DAO helpers pass it to the module's static DAO methods outside the
     * provider chain; it is the same object initialize receives as a parameter.
     */
    private final DatabaseModule databaseModule;

    /**
     * InstanceFactory around the application Context; every get() returns that same object, with
     * no construction.
     */
    private Provider<Context> appContextProvider;

    /**
     * Cached singleton; every SharedPrefsWrapper in this class, and every direct getter of
     * SharedPreferences, works on this one object.
     */
    private Provider<SharedPreferences> provideSharedPreferencesProvider;

    /**
     * Unscoped: each get() builds a new wrapper, but all of them wrap the single cached
     * SharedPreferences.
     */
    private Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

    /**
     * Unscoped: each get() asks NetworkTimeModule for a TimeProvider again using the application
     * context.
     */
    private Provider<TimeProvider> timeProvider;

    private Provider<LoginRequestHandler> loginHandlerProvider;

    /**
     * Cached; every request handler provider and handler helper in this class asks this one
     * NetworkComponent for its handler.
     */
    private Provider<NetworkComponent> networkComponentProvider;

    /**
     * Built from the session placeholder, which is why the session slot must exist before this
     * provider is wired.
     */
    private Provider<AuthProviderImpl> authProviderImplProvider;

    /**
     * Holds a DelegateFactory until initialize2 installs the real, DoubleCheck-cached provider;
     * every provider wired before that captures the placeholder, which forwards to the real
     * provider once it is set. A get() before that point throws IllegalStateException.
     */
    private Provider<MobileShopSession> mobileShopSessionProvider;

    private Provider<StorageDao> storageDaoProvider;

    private Provider<StorageRequestHandler> storageHandlerProvider;

    /**
     * Cached, so the first get() fixes which TimeProvider instance the utilities use for the rest
     * of the component's life, even though timeProvider itself is unscoped.
     */
    private Provider<NetworkTimeUtilsImpl> networkTimeUtilsImplProvider;

    private Provider<StorageRepositoryImpl> storageRepositoryImplProvider;

    private Provider<TicketMetaDao> metaDaoProvider;

    private Provider<TimeProviderImpl> timeProviderImplProvider;

    private Provider<TicketMetaRepositoryImpl> ticketMetaRepositoryImplProvider;

    private Provider<TicketDao> ticketDaoProvider;

    private Provider<TicketRepositoryImpl> ticketRepositoryImplProvider;

    private Provider<CreditInfoDao> creditInfoDaoProvider;

    private Provider<CreditRepositoryImpl> creditRepositoryImplProvider;

    private Provider<TripDao> tripDaoProvider;

    private Provider<TripRepositoryImpl> tripRepositoryImplProvider;

    private Provider<TopSellerDao> topSellerDaoProvider;

    private Provider<TopSellerRepositoryImpl> topSellerRepositoryImplProvider;

    private Provider<CartContextStorage> cartContextStorageProvider;

    private Provider<LogoutHelper> logoutHelperProvider;

    private Provider<LoginHelper> loginHelperProvider;

    /**
     * InstanceFactory around the scope given to Factory.create; each get() returns that same
     * object.
     */
    private Provider<CoroutineScope> scopeProvider;

    private Provider<QuickCheckoutPaymentRepositoryImpl> quickCheckoutPaymentRepositoryImplProvider;

    /**
     * Unscoped: each get() calls the security module with the context again, the same way
     * getTicketSecurityProvider does.
     */
    private Provider<TicketSecurityProvider> securityProvider;

    private Provider<ExceptionUiHandler> provideInformativeExceptionHandlerProvider;

    /**
     * A set with exactly two element providers; each get() calls both of them again.
     */
    private Provider<Set<ExceptionUiHandler>> setOfExceptionUiHandlerProvider;

    /**
     * SingleCheck-cached, so the UI component and the handler set it receives are normally built
     * once.
     */
    private Provider<ExceptionHandlingUiComponent> exceptionHandlingUiComponentProvider;

    private Provider<SubscriptionRequestHandler> getSubscriptionRequestHandlerProvider;

    private Provider<CoilDrawableWrapper> coilDrawableWrapperProvider;

    private Provider<ResourceDao> resourceDaoProvider;

    private Provider<ResourceRepositoryImpl> resourceRepositoryImplProvider;

    private Provider<ResourceRepositoryWrapper> resourceRepositoryWrapperProvider;

    private Provider<PaymentMethodAppearanceMapper> paymentMethodAppearanceMapperProvider;

    private Provider<MobileShopSubscriptionUseCases> mobileShopSubscriptionUseCasesProvider;

    /**
     * Cached; every worker injection and both the cart and buy-request view models share one
     * TicketStorageHelper.
     */
    private Provider<TicketStorageHelper> ticketStorageHelperProvider;

    private Provider<BuyRequestHandler> getBuyRequestHandlerProvider;

    private Provider<LogMessageDao> logMessageDaoProvider;

    private Provider<LogMessageRepositoryImpl> logMessageRepositoryImplProvider;

    private Provider<BaseCartViewModel> baseCartViewModelProvider;

    private Provider<LocationDao> locationDaoProvider;

    private Provider<LocationRepositoryImpl> locationRepositoryImplProvider;

    private Provider<BaseProductDao> productDaoProvider;

    private Provider<ProductRepositoryImpl> productRepositoryImplProvider;

    private Provider<PaymentMethodHandler> paymentMethodHandlerProvider;

    /**
     * Cached factory built only from the 19-entry class-to-provider map; fragments that inject it
     * all receive this one object.
     */
    private Provider<MobileShopViewModelFactory> mobileShopViewModelFactoryProvider;

    private Provider<ProductViewModel.Factory> productViewModelFactoryProvider;

    private Provider<ProductListViewModel.Factory> productListViewModelFactoryProvider;

    private Provider<TConnectBrowserViewModel.Factory> tConnectBrowserViewModelFactoryProvider;

    /**
     * Assisted-factory provider around the saved-state view-model factory; it is the value
     * injected into every BaseCartFragment field.
     */
    private Provider<MobileShopViewModelSavedStateHandleFactory.Factory> savedStateHandleFactoryProvider;

    private Provider<FavoriteManager.Factory> favoriteManagerFactoryProvider;

    /**
     * Unscoped; each get() asks the module for a WorkManager with the application context.
     */
    private Provider<WorkManager> workManagerProvider;

    /**
     * Typed as the concrete factory class because the assisted createFactoryProvider call in
     * initialize5 takes that type, not a Provider.
     */
    private MobileShopViewModelSavedStateHandleFactory_Factory mobileShopViewModelSavedStateHandleFactoryProvider;

    /**
     * Raw Provider so that the map builder's generic result can be stored without a cast; it
     * yields a map from view-model class to a Provider of that view model, and no view model is
     * built until a consumer calls get() on an entry.
     */
    private Provider mapOfClassOfAndProviderOfViewModelProvider;

    /**
     * Map of the three view-model classes that need saved state to their assisted factories;
     * unlike the raw map above, its get() returns factory values, not providers.
     */
    private Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> mapOfClassOfAndSavedStateViewModelFactoryOfProvider;

    private Provider<CategoryRepositoryImpl> categoryRepositoryImplProvider;

    private Provider<Json> jsonProvider;

    private Provider<ManifestSyncScheduler> manifestSyncSchedulerProvider;

    private Provider<CreditListViewModel> creditListViewModelProvider;

    private Provider<FavoriteDao> favoriteDaoProvider;

    private Provider<FavoriteRepositoryImpl> favoriteRepositoryImplProvider;

    private Provider<FavoriteRepositoryWrapperImpl> favoriteRepositoryWrapperImplProvider;

    /**
     * Concrete factory type, needed because FavoriteManager_Factory_Impl.createFactoryProvider
     * takes this class directly.
     */
    private FavoriteManager_Factory favoriteManagerProvider;

    private Provider<FillCategoryTreeWithProductsUseCaseImpl> fillCategoryTreeWithProductsUseCaseImplProvider;

    private Provider<DashboardViewModel> dashboardViewModelProvider;

    private Provider<AccountDeletionRequestHandler> getAccountDeletionRequestHandlerProvider;

    private Provider<AccountDeletionViewModel> accountDeletionViewModelProvider;

    private Provider<ExternalProductViewModel> externalProductViewModelProvider;

    private Provider<FavoriteListViewModel> favoriteListViewModelProvider;

    private Provider<InvocationDao> invocationDaoProvider;

    private Provider<InvocationRepositoryImpl> invocationRepositoryImplProvider;

    private Provider<InvocationListViewModel> invocationListViewModelProvider;

    private Provider<InfoOptionViewModel> infoOptionViewModelProvider;

    private Provider<LocationViewModel> locationViewModelProvider;

    private Provider<TConnectServerDao> tconnectDaoProvider;

    private Provider<TConnectRepositoryImpl> tConnectRepositoryImplProvider;

    private Provider<ForgotPasswordRequestHandler> forgotPasswordHandlerProvider;

    private Provider<LoginViewModel> loginViewModelProvider;

    private Provider<MessageDao> messageDaoProvider;

    private Provider<MessageRepositoryImpl> messageRepositoryImplProvider;

    private Provider<MessageViewModel> messageViewModelProvider;

    private Provider<CartPriceRequestHandler> getCartPriceRequestHandlerProvider;

    private Provider<ProductVoucherViewModel> productVoucherViewModelProvider;

    private Provider<HtaccessDao> htaccesDaoProvider;

    private Provider<HtaccessRepositoryImpl> htaccessRepositoryImplProvider;

    private Provider<ReceiptRequestHandler> getReceiptRequestHandlerProvider;

    private Provider<ReceiptViewModel> receiptViewModelProvider;

    private Provider<TConnectRequestHandler> getTConnectRequestHandlerProvider;

    private Provider<TConnectClientListViewModel> tConnectClientListViewModelProvider;

    private Provider<File> fileDirProvider;

    private Provider<TicketUserDao> ticketUserDaoProvider;

    private Provider<TicketUserRepositoryImpl> ticketUserRepositoryImplProvider;

    private Provider<TicketUserListViewModel> ticketUserListViewModelProvider;

    private Provider<TicketUserEditViewModel> ticketUserEditViewModelProvider;

    private Provider<SummaryViewModel> summaryViewModelProvider;

    private Provider<PaymentRequestHandler> paymentRequestHandlerProvider;

    private Provider<PaymentViewModel> paymentViewModelProvider;

    private Provider<CustomerDataRequestHandler> getCustomerDataRequestHandlerProvider;

    private Provider<CustomerDataViewModel> customerDataViewModelProvider;

    /**
     * Concrete factory type consumed by ProductListViewModel_Factory_Impl.createFactoryProvider.
     */
    private ProductListViewModel_Factory productListViewModelProvider;

    /**
     * Concrete factory type consumed by ProductViewModel_Factory_Impl.createFactoryProvider.
     */
    private ProductViewModel_Factory productViewModelProvider;

    private Provider<RenteroLibraryProductMatcher> renteroLibraryProductMatcherProvider;

    private Provider<ProductPresetDao> productPresetDaoProvider;

    private Provider<ProductPresetRepositoryImpl> productPresetRepositoryImplProvider;

    private Provider<RenteroLibraryProductPresetMatcher> renteroLibraryProductPresetMatcherProvider;

    /**
     * SingleCheck-cached; it is the value behind the single Nop entry of the security use-case
     * map.
     */
    private Provider<NopTicketSecurityProvider> nopTicketSecurityProvider;

    private Provider<ProceedButtonChangeUseCaseImpl> proceedButtonChangeUseCaseImplProvider;

    private Provider<QuickCheckoutButtonChangeUseCaseImpl> quickCheckoutButtonChangeUseCaseImplProvider;

    private Provider<QuickCheckoutPaymentMethodManager> quickCheckoutPaymentMethodManagerProvider;

    private Provider<BuyRequestUseCase> buyRequestUseCaseProvider;

    /**
     * Concrete factory type consumed by the TConnectBrowserViewModel assisted factory.
     */
    private TConnectBrowserViewModel_Factory tConnectBrowserViewModelProvider;

    /**
     * Concrete factory type consumed by the ticket-list assisted factory in initialize5.
     */
    private TicketListViewModel_Factory ticketListViewModelProvider;

    private Provider<TicketViewModelModule.TicketListViewModelFactory> ticketListViewModelFactoryProvider;

    private Provider<ConnectTripWithTicketMetaUseCaseImpl> connectTripWithTicketMetaUseCaseImplProvider;

    private Provider<TripViewModelModule.TripFragmentViewModelFactory> tripFragmentViewModelFactoryProvider;

    /**
     * Concrete factory type consumed by the trip assisted factory in initialize5.
     */
    private TripFragmentViewModel_Factory tripFragmentViewModelProvider;

    private Provider<BackendListViewModelModule.BackendListViewModelFactory> backendListViewModelFactoryProvider;

    /**
     * Concrete factory type consumed by the backend-list assisted factory in initialize5.
     */
    private BackendListViewModel_Factory backendListViewModelProvider;

    /**
     * Stores the three values that helper methods read directly, then wires providers in five
     * stages. The order matters: each stage reads fields assigned by earlier stages, for example
     * initialize5 builds the saved-state factory from the view-model map made in initialize4, and
     * a field read before its assignment would be passed on as null.
     */
    private MainComponentImpl(DatabaseModule databaseModuleParam,
        SharedPrefsModule sharedPrefsModuleParam, Context appContextParam,
        kotlinx.coroutines.CoroutineScope scopeParam) {
      // Must be set before any DAO helper runs; the helpers read this field while the initialize
      // stages use the parameter.
      this.databaseModule = databaseModuleParam;
      this.scope = scopeParam;
      this.appContext = appContextParam;
      initialize(databaseModuleParam, sharedPrefsModuleParam, appContextParam, scopeParam);
      initialize2(databaseModuleParam, sharedPrefsModuleParam, appContextParam, scopeParam);
      initialize3(databaseModuleParam, sharedPrefsModuleParam, appContextParam, scopeParam);
      initialize4(databaseModuleParam, sharedPrefsModuleParam, appContextParam, scopeParam);
      initialize5(databaseModuleParam, sharedPrefsModuleParam, appContextParam, scopeParam);
    }

    /**
     * First stage: context, database, preferences, time, the session placeholder and the network
     * stack, then the storage, ticket-meta, ticket, credit, trip and top-seller repositories that
     * logout wiring in initialize2 needs. No get() is called in any stage, so this only connects
     * providers and creates no domain objects yet.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final DatabaseModule databaseModuleParam,
        final SharedPrefsModule sharedPrefsModuleParam, final Context appContextParam,
        final kotlinx.coroutines.CoroutineScope scopeParam) {
      // The Context was already null-checked in Factory.create, so the InstanceFactory here always
      // holds a real object.
      this.appContextProvider = InstanceFactory.create(appContextParam);
      // DoubleCheck makes the database a lazy singleton: DatabaseModule is asked once, on the
      // first DAO request, and later calls return the cached object under double-checked locking.
      this.provideRoomDatabaseProvider = DoubleCheck.provider(DatabaseModule_ProvideRoomDatabaseFactory.create(databaseModuleParam, appContextProvider));
      // Same caching as the database: preferences are created on first use and shared by every
      // wrapper and injector afterwards.
      this.provideSharedPreferencesProvider = DoubleCheck.provider(SharedPrefsModule_ProvideSharedPreferencesFactory.create(sharedPrefsModuleParam, appContextProvider));
      // The raw cast lets the dispatcher factory fill a parameter whose declared provider type
      // differs; generics are erased, so nothing is checked at runtime. The same cast recurs
      // throughout the stages.
      this.sharedPrefsWrapperProvider = SharedPrefsWrapper_Factory.create(provideSharedPreferencesProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create());
      this.timeProvider = NetworkTimeModule_Companion_TimeProviderFactory.create(appContextProvider);
      // The session is bound later in initialize2, once its dependencies exist.
      this.mobileShopSessionProvider = new DelegateFactory<>();
      // AuthProviderImpl needs the session, while the session needs loginHandlerProvider, which
      // needs the network component, which needs this auth provider; that cycle is why the session
      // starts as a placeholder.
      this.authProviderImplProvider = AuthProviderImpl_Factory.create(mobileShopSessionProvider);
      // Cached, so every request handler built from networkComponentProvider in this class comes
      // from one NetworkComponent.
      this.networkComponentProvider = DoubleCheck.provider(NetworkModule_Companion_NetworkComponentFactory.create(appContextProvider, timeProvider, (javax.inject.Provider) authProviderImplProvider));
      // Handler providers are unscoped: each get() asks the cached NetworkComponent for a handler
      // again.
      this.loginHandlerProvider = NetworkModule_Companion_LoginHandlerFactory.create(networkComponentProvider);
      this.storageDaoProvider = DatabaseModule_StorageDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.storageHandlerProvider = NetworkModule_Companion_StorageHandlerFactory.create(networkComponentProvider);
      // Cached; the TimeProviderImpl, repository and view-model providers that take this provider
      // all share one NetworkTimeUtilsImpl.
      this.networkTimeUtilsImplProvider = DoubleCheck.provider(NetworkTimeUtilsImpl_Factory.create(timeProvider));
      // Captures the session placeholder; a get() on this provider before initialize2 runs would
      // fail because the placeholder has no delegate yet.
      this.storageRepositoryImplProvider = StorageRepositoryImpl_Factory.create(mobileShopSessionProvider, storageDaoProvider, storageHandlerProvider, (javax.inject.Provider) networkTimeUtilsImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), sharedPrefsWrapperProvider, MobilityTicketModule_Companion_ZoneIdFactory.create());
      this.metaDaoProvider = DatabaseModule_MetaDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.timeProviderImplProvider = TimeProviderImpl_Factory.create((javax.inject.Provider) networkTimeUtilsImplProvider);
      // TicketMetaRepositoryImpl reads time through TimeProviderImpl, which wraps the cached
      // network time utilities, so all meta repositories share one time source.
      this.ticketMetaRepositoryImplProvider = TicketMetaRepositoryImpl_Factory.create(metaDaoProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), (javax.inject.Provider) timeProviderImplProvider);
      this.ticketDaoProvider = DatabaseModule_TicketDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      // The meta provider is unscoped, so each ticket repository built here gets its own new meta
      // repository over the shared database.
      this.ticketRepositoryImplProvider = TicketRepositoryImpl_Factory.create(ticketDaoProvider, (javax.inject.Provider) ticketMetaRepositoryImplProvider);
      this.creditInfoDaoProvider = DatabaseModule_CreditInfoDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.creditRepositoryImplProvider = CreditRepositoryImpl_Factory.create(creditInfoDaoProvider);
      this.tripDaoProvider = DatabaseModule_TripDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.tripRepositoryImplProvider = TripRepositoryImpl_Factory.create(tripDaoProvider);
      this.topSellerDaoProvider = DatabaseModule_TopSellerDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.topSellerRepositoryImplProvider = TopSellerRepositoryImpl_Factory.create(topSellerDaoProvider);
      // Cached; every holder of CartContextStorage in this component receives the same instance.
      this.cartContextStorageProvider = DoubleCheck.provider(CartContextStorage_Factory.create(appContextProvider, sharedPrefsWrapperProvider));
    }

    /**
     * Second stage: builds logout and login helpers, installs the real session into the
     * placeholder, then wires exception handling, subscriptions, resources, ticket storage, the
     * cart view model and the product repository.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final DatabaseModule databaseModuleParam,
        final SharedPrefsModule sharedPrefsModuleParam, final Context appContextParam,
        final kotlinx.coroutines.CoroutineScope scopeParam) {
      // LogoutHelper receives providers for the six repositories and the cart storage wired in
      // initialize; they must be assigned before this line or null providers would be passed in.
      this.logoutHelperProvider = LogoutHelper_Factory.create(appContextProvider, (javax.inject.Provider) storageRepositoryImplProvider, (javax.inject.Provider) ticketMetaRepositoryImplProvider, (javax.inject.Provider) ticketRepositoryImplProvider, (javax.inject.Provider) creditRepositoryImplProvider, (javax.inject.Provider) tripRepositoryImplProvider, (javax.inject.Provider) topSellerRepositoryImplProvider, cartContextStorageProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create());
      this.loginHelperProvider = LoginHelper_Factory.create((javax.inject.Provider) storageRepositoryImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create());
      this.scopeProvider = InstanceFactory.create(scopeParam);
      this.quickCheckoutPaymentRepositoryImplProvider = QuickCheckoutPaymentRepositoryImpl_Factory.create(sharedPrefsWrapperProvider);
      // Closes the cycle: the placeholder now forwards to a DoubleCheck provider, so the first
      // session get() builds one MobileShopSession and every provider that captured the
      // placeholder, including AuthProviderImpl and StorageRepositoryImpl, receives that same
      // instance. DelegateFactory accepts a delegate only once, so this line must run exactly
      // once.
      DelegateFactory.setDelegate(mobileShopSessionProvider, DoubleCheck.provider(MobileShopSession_Factory.create(appContextProvider, sharedPrefsWrapperProvider, loginHandlerProvider, logoutHelperProvider, loginHelperProvider, timeProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), scopeProvider, (javax.inject.Provider) quickCheckoutPaymentRepositoryImplProvider)));
      // SingleCheck caches the first result without locking; concurrent first calls may each build
      // an instance, but later calls return the stored one.
      this.nopTicketSecurityProvider = SingleCheck.provider(NopTicketSecurityProvider_Factory.create());
      this.provideInformativeExceptionHandlerProvider = ExceptionUiHandlersModule_Companion_ProvideInformativeExceptionHandlerFactory.create(appContextProvider);
      // builder(2, 0) means two single-element providers and no collection providers: the
      // informative handler and the ticket handler. Each get() calls both again and returns the
      // pair as a set.
      this.setOfExceptionUiHandlerProvider = SetFactory.<ExceptionUiHandler>builder(2, 0).addProvider(provideInformativeExceptionHandlerProvider).addProvider(ExceptionUiHandlersModule_Companion_TicketExceptionHandlerFactory.create()).build();
      // Cached with SingleCheck, so the handler set is normally resolved only once, when the
      // component is first requested.
      this.exceptionHandlingUiComponentProvider = SingleCheck.provider(ExceptionHandlingUiComponent_Factory.create(setOfExceptionUiHandlerProvider));
      this.getSubscriptionRequestHandlerProvider = NetworkModule_Companion_GetSubscriptionRequestHandlerFactory.create(networkComponentProvider);
      this.coilDrawableWrapperProvider = CoilDrawableWrapper_Factory.create(appContextProvider);
      this.resourceDaoProvider = DatabaseModule_ResourceDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.resourceRepositoryImplProvider = ResourceRepositoryImpl_Factory.create(resourceDaoProvider);
      // Unscoped wrapper provider; it feeds the payment mapper and the login view model, each
      // get() building a new wrapper over a new resource repository.
      this.resourceRepositoryWrapperProvider = ResourceRepositoryWrapper_Factory.create(appContextProvider, (javax.inject.Provider) resourceRepositoryImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create());
      this.paymentMethodAppearanceMapperProvider = PaymentMethodAppearanceMapper_Factory.create(resourceRepositoryWrapperProvider, coilDrawableWrapperProvider);
      // Cached for the component's life; it receives the application scope and the session
      // placeholder, which by now has its delegate.
      this.mobileShopSubscriptionUseCasesProvider = DoubleCheck.provider(MobileShopSubscriptionUseCases_Factory.create(scopeProvider, getSubscriptionRequestHandlerProvider, coilDrawableWrapperProvider, paymentMethodAppearanceMapperProvider, timeProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), mobileShopSessionProvider));
      this.logMessageDaoProvider = DatabaseModule_LogMessageDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.logMessageRepositoryImplProvider = LogMessageRepositoryImpl_Factory.create(logMessageDaoProvider);
      // Cached, so the repository providers it receives are captured once; the helper decides how
      // often it calls them.
      this.ticketStorageHelperProvider = DoubleCheck.provider(TicketStorageHelper_Factory.create(appContextProvider, (javax.inject.Provider) ticketRepositoryImplProvider, (javax.inject.Provider) ticketMetaRepositoryImplProvider, (javax.inject.Provider) logMessageRepositoryImplProvider, scopeProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create()));
      this.locationDaoProvider = DatabaseModule_LocationDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.locationRepositoryImplProvider = LocationRepositoryImpl_Factory.create(locationDaoProvider);
      this.getBuyRequestHandlerProvider = NetworkModule_Companion_GetBuyRequestHandlerFactory.create(networkComponentProvider);
      // Unscoped: each get() through the view-model map builds a new BaseCartViewModel with the
      // shared session, ticket storage helper and network time.
      this.baseCartViewModelProvider = BaseCartViewModel_Factory.create((javax.inject.Provider) locationRepositoryImplProvider, getBuyRequestHandlerProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), (javax.inject.Provider) networkTimeUtilsImplProvider, ticketStorageHelperProvider, (javax.inject.Provider) creditRepositoryImplProvider, mobileShopSessionProvider);
      this.productDaoProvider = DatabaseModule_ProductDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      // Product repositories are unscoped; each get() builds one over a new DAO from the shared
      // database and the shared network time.
      this.productRepositoryImplProvider = ProductRepositoryImpl_Factory.create(productDaoProvider, (javax.inject.Provider) networkTimeUtilsImplProvider);
    }

    /**
     * Third stage: JSON, manifest scheduling and category data, then most list-screen view models
     * and their repositories. It depends on the product, credit, trip, top-seller and ticket-meta
     * providers wired in the first two stages.
     */
    @SuppressWarnings("unchecked")
    private void initialize3(final DatabaseModule databaseModuleParam,
        final SharedPrefsModule sharedPrefsModuleParam, final Context appContextParam,
        final kotlinx.coroutines.CoroutineScope scopeParam) {
      // One Json instance is cached and shared by the category repository and the manifest sync
      // worker.
      this.jsonProvider = DoubleCheck.provider(DefaultJsonModule_Companion_NetworkComponentFactory.create());
      this.manifestSyncSchedulerProvider = ManifestSyncScheduler_Factory.create(appContextProvider);
      this.categoryRepositoryImplProvider = CategoryRepositoryImpl_Factory.create(sharedPrefsWrapperProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), jsonProvider, provideSharedPreferencesProvider, manifestSyncSchedulerProvider);
      // Unscoped; each get() asks the module for WorkManager again.
      this.workManagerProvider = DashboardViewModelModule_Companion_WorkManagerFactory.create(appContextProvider);
      this.creditListViewModelProvider = CreditListViewModel_Factory.create((javax.inject.Provider) creditRepositoryImplProvider, (javax.inject.Provider) productRepositoryImplProvider, (javax.inject.Provider) categoryRepositoryImplProvider, workManagerProvider);
      this.favoriteDaoProvider = DatabaseModule_FavoriteDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.favoriteRepositoryImplProvider = FavoriteRepositoryImpl_Factory.create(favoriteDaoProvider, (javax.inject.Provider) productRepositoryImplProvider);
      this.fillCategoryTreeWithProductsUseCaseImplProvider = FillCategoryTreeWithProductsUseCaseImpl_Factory.create((javax.inject.Provider) categoryRepositoryImplProvider, (javax.inject.Provider) productRepositoryImplProvider, (javax.inject.Provider) networkTimeUtilsImplProvider);
      // The dashboard view model takes twelve dependencies; all are unscoped providers except the
      // cached network time utilities and the session.
      this.dashboardViewModelProvider = DashboardViewModel_Factory.create((javax.inject.Provider) categoryRepositoryImplProvider, (javax.inject.Provider) productRepositoryImplProvider, (javax.inject.Provider) topSellerRepositoryImplProvider, (javax.inject.Provider) tripRepositoryImplProvider, (javax.inject.Provider) ticketMetaRepositoryImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), (javax.inject.Provider) favoriteRepositoryImplProvider, (javax.inject.Provider) fillCategoryTreeWithProductsUseCaseImplProvider, (javax.inject.Provider) creditRepositoryImplProvider, workManagerProvider, (javax.inject.Provider) networkTimeUtilsImplProvider, mobileShopSessionProvider);
      this.getAccountDeletionRequestHandlerProvider = NetworkModule_Companion_GetAccountDeletionRequestHandlerFactory.create(networkComponentProvider);
      this.accountDeletionViewModelProvider = AccountDeletionViewModel_Factory.create(mobileShopSessionProvider, getAccountDeletionRequestHandlerProvider);
      this.externalProductViewModelProvider = ExternalProductViewModel_Factory.create((javax.inject.Provider) favoriteRepositoryImplProvider, (javax.inject.Provider) productRepositoryImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create());
      // Must be assigned before the favorite-list, product-list and matcher providers that take
      // it, the first of which follows immediately.
      this.securityProvider = TicketSecurityModule_Companion_SecurityProviderFactory.create(appContextProvider);
      this.favoriteListViewModelProvider = FavoriteListViewModel_Factory.create((javax.inject.Provider) favoriteRepositoryImplProvider, (javax.inject.Provider) productRepositoryImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), securityProvider);
      this.invocationDaoProvider = DatabaseModule_InvocationDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.invocationRepositoryImplProvider = InvocationRepositoryImpl_Factory.create(invocationDaoProvider);
      this.invocationListViewModelProvider = InvocationListViewModel_Factory.create(invocationRepositoryImplProvider);
      this.infoOptionViewModelProvider = InfoOptionViewModel_Factory.create(mobileShopSessionProvider);
      this.locationViewModelProvider = LocationViewModel_Factory.create((javax.inject.Provider) locationRepositoryImplProvider);
      this.tconnectDaoProvider = DatabaseModule_TconnectDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.tConnectRepositoryImplProvider = TConnectRepositoryImpl_Factory.create(tconnectDaoProvider);
      this.forgotPasswordHandlerProvider = NetworkModule_Companion_ForgotPasswordHandlerFactory.create(networkComponentProvider);
      // The login view model gets a new TConnect repository and a new resource wrapper per
      // instance, but the shared preferences wrapper source and session.
      this.loginViewModelProvider = LoginViewModel_Factory.create((javax.inject.Provider) tConnectRepositoryImplProvider, resourceRepositoryWrapperProvider, forgotPasswordHandlerProvider, sharedPrefsWrapperProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), mobileShopSessionProvider);
      this.messageDaoProvider = DatabaseModule_MessageDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.messageRepositoryImplProvider = MessageRepositoryImpl_Factory.create(messageDaoProvider);
    }

    /**
     * Fourth stage: the remaining view models, then the 19-entry class-to-provider map that both
     * view-model factories read, then the product-list assisted factory and the product matcher.
     * productPresetDaoProvider is set last here because initialize5 starts by reading it.
     */
    @SuppressWarnings("unchecked")
    private void initialize4(final DatabaseModule databaseModuleParam,
        final SharedPrefsModule sharedPrefsModuleParam, final Context appContextParam,
        final kotlinx.coroutines.CoroutineScope scopeParam) {
      this.messageViewModelProvider = MessageViewModel_Factory.create((javax.inject.Provider) messageRepositoryImplProvider, (javax.inject.Provider) networkTimeUtilsImplProvider);
      this.getCartPriceRequestHandlerProvider = NetworkModule_Companion_GetCartPriceRequestHandlerFactory.create(networkComponentProvider);
      this.productVoucherViewModelProvider = ProductVoucherViewModel_Factory.create((javax.inject.Provider) CoDispatchersImpl_Factory.create(), (javax.inject.Provider) productRepositoryImplProvider, getCartPriceRequestHandlerProvider, cartContextStorageProvider, mobileShopSessionProvider);
      this.htaccesDaoProvider = DatabaseModule_HtaccesDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      this.htaccessRepositoryImplProvider = HtaccessRepositoryImpl_Factory.create(htaccesDaoProvider);
      this.getReceiptRequestHandlerProvider = NetworkModule_Companion_GetReceiptRequestHandlerFactory.create(networkComponentProvider);
      this.receiptViewModelProvider = ReceiptViewModel_Factory.create((javax.inject.Provider) htaccessRepositoryImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), getReceiptRequestHandlerProvider);
      this.getTConnectRequestHandlerProvider = NetworkModule_Companion_GetTConnectRequestHandlerFactory.create(networkComponentProvider);
      this.tConnectClientListViewModelProvider = TConnectClientListViewModel_Factory.create(getTConnectRequestHandlerProvider);
      // Unscoped; each get() asks the module for the directory from the application context.
      this.fileDirProvider = TicketUserModule_Companion_FileDirFactory.create(appContextProvider);
      this.ticketUserDaoProvider = DatabaseModule_TicketUserDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
      // Ticket-user repositories need favorites, so the favorite provider from initialize3 must be
      // assigned first.
      this.ticketUserRepositoryImplProvider = TicketUserRepositoryImpl_Factory.create(fileDirProvider, ticketUserDaoProvider, (javax.inject.Provider) favoriteRepositoryImplProvider);
      this.ticketUserListViewModelProvider = TicketUserListViewModel_Factory.create(ticketUserRepositoryImplProvider);
      this.ticketUserEditViewModelProvider = TicketUserEditViewModel_Factory.create((javax.inject.Provider) ticketUserRepositoryImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create());
      // Unscoped; the summary view model and the proceed-button use case each get their own
      // PaymentMethodHandler.
      this.paymentMethodHandlerProvider = PaymentMethodHandler_Factory.create(appContextProvider);
      this.summaryViewModelProvider = SummaryViewModel_Factory.create(getCartPriceRequestHandlerProvider, mobileShopSessionProvider, cartContextStorageProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create(), paymentMethodHandlerProvider, (javax.inject.Provider) productRepositoryImplProvider);
      this.paymentRequestHandlerProvider = NetworkModule_Companion_PaymentRequestHandlerFactory.create(networkComponentProvider);
      this.paymentViewModelProvider = PaymentViewModel_Factory.create(paymentRequestHandlerProvider, cartContextStorageProvider, getCartPriceRequestHandlerProvider, mobileShopSessionProvider);
      this.getCustomerDataRequestHandlerProvider = NetworkModule_Companion_GetCustomerDataRequestHandlerFactory.create(networkComponentProvider);
      this.customerDataViewModelProvider = CustomerDataViewModel_Factory.create((javax.inject.Provider) CoDispatchersImpl_Factory.create(), getCustomerDataRequestHandlerProvider);
      // MapProviderFactory stores providers, not view models: the map holds exactly the 19
      // providers listed, and a view model is created only when a consumer calls get() on its
      // entry. For example, looking up DashboardViewModel.class gives dashboardViewModelProvider,
      // and each get() on it builds a new DashboardViewModel. The builder is sized to the 19
      // entries, and the raw casts let each typed provider fit the ViewModel value type.
      this.mapOfClassOfAndProviderOfViewModelProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(19).put(BaseCartViewModel.class, (Provider) baseCartViewModelProvider).put(CreditListViewModel.class, (Provider) creditListViewModelProvider).put(DashboardViewModel.class, (Provider) dashboardViewModelProvider).put(AccountDeletionViewModel.class, (Provider) accountDeletionViewModelProvider).put(ExternalProductViewModel.class, (Provider) externalProductViewModelProvider).put(FavoriteListViewModel.class, (Provider) favoriteListViewModelProvider).put(InvocationListViewModel.class, (Provider) invocationListViewModelProvider).put(InfoOptionViewModel.class, (Provider) infoOptionViewModelProvider).put(LocationViewModel.class, (Provider) locationViewModelProvider).put(LoginViewModel.class, (Provider) loginViewModelProvider).put(MessageViewModel.class, (Provider) messageViewModelProvider).put(ProductVoucherViewModel.class, (Provider) productVoucherViewModelProvider).put(ReceiptViewModel.class, (Provider) receiptViewModelProvider).put(TConnectClientListViewModel.class, (Provider) tConnectClientListViewModelProvider).put(TicketUserListViewModel.class, (Provider) ticketUserListViewModelProvider).put(TicketUserEditViewModel.class, (Provider) ticketUserEditViewModelProvider).put(SummaryViewModel.class, (Provider) summaryViewModelProvider).put(PaymentViewModel.class, (Provider) paymentViewModelProvider).put(CustomerDataViewModel.class, (Provider) customerDataViewModelProvider).build();
      this.productListViewModelProvider = ProductListViewModel_Factory.create((javax.inject.Provider) fillCategoryTreeWithProductsUseCaseImplProvider, securityProvider);
      // Wraps the product-list factory as the assisted ProductListViewModel.Factory, the form the
      // saved-state map in initialize5 needs.
      this.productListViewModelFactoryProvider = ProductListViewModel_Factory_Impl.createFactoryProvider(productListViewModelProvider);
      // Unscoped matcher provider; each get() builds a matcher with a new product repository and a
      // fresh security provider.
      this.renteroLibraryProductMatcherProvider = RenteroLibraryProductMatcher_Factory.create((javax.inject.Provider) productRepositoryImplProvider, securityProvider);
      // Assigned here and read first in initialize5, so the two stages cannot be swapped.
      this.productPresetDaoProvider = DatabaseModule_ProductPresetDaoFactory.create(databaseModuleParam, provideRoomDatabaseProvider);
    }

    /**
     * The body is empty, so calling this leaves the fragment unchanged.
     */
    @Override
    public void inject(DebugOptionsFragment debug) {
    }

    /**
     * The body is empty; nothing on the activity is set.
     */
    @Override
    public void inject(MobileShopActivity mobileShopActivity) {
    }

    /**
     * The body is empty; nothing on the client is set.
     */
    @Override
    public void inject(EosWebViewClient eosWebViewClient) {
    }

    @Override
    public TConnectRepository getTConnectRepository() {
      // Builds a new repository over a new DAO each call; only the underlying Room database is
      // shared.
      return tConnectRepositoryImpl();
    }

    @Override
    public StorageRepositoryWrapper getCustomerStorage() {
      // Returns a new wrapper each call around a new StorageRepositoryImpl; the session, network
      // time and preferences inside are the shared ones.
      return storageRepositoryWrapperImpl();
    }

    @Override
    public HtaccessRepository getHtaccessRepository() {
      // New repository and DAO per call over the shared database.
      return htaccessRepositoryImpl();
    }

    @Override
    public ProductRepository getProductRepository() {
      // New ProductRepositoryImpl per call, sharing only the database and network time utilities.
      return productRepositoryImpl();
    }

    @Override
    public TicketMetaRepository getTicketMetaRepository() {
      // New meta repository per call; callers never share one through this getter.
      return ticketMetaRepositoryImpl();
    }

    @Override
    public BackendChangeUseCaseImpl getBackendChangeUseCase() {
      // Builds the use case with fresh repositories each call; see backendChangeUseCaseImpl for
      // which parts are shared.
      return backendChangeUseCaseImpl();
    }

    @Override
    public SharedPrefsWrapper getSharedPrefsWrapper() {
      // Builds the same object sharedPrefsWrapperProvider would: a new wrapper and a new
      // CoDispatchersImpl each call, over the single cached SharedPreferences. Many helpers below
      // call this, so each of them gets its own wrapper.
      return new SharedPrefsWrapper(provideSharedPreferencesProvider.get(), new CoDispatchersImpl());
    }

    @Override
    public TicketSecurityProvider getTicketSecurityProvider() {
      // Calls the module each time, so nothing is cached. The rentero matchers below also get
      // their security provider through this method.
      return TicketSecurityModule.Companion.securityProvider(appContext);
    }

    @Override
    public NetworkTimeUtils getNetworkTimeUtils() {
      // Returns the cached instance, so every caller and every injected worker and fragment shares
      // one NetworkTimeUtilsImpl.
      return networkTimeUtilsImplProvider.get();
    }

    @Override
    public ShowTicketUseCase getShowTicketUseCase() {
      // Builds a new TicketRenderingComponent on each call and hands it to the module's
      // show-ticket method.
      return MobilityTicketModule_Companion_ShowTicketUseCaseFactory.showTicketUseCase(getTicketRenderingComponent());
    }

    @Override
    public TicketRenderingComponent getTicketRenderingComponent() {
      // Resolves every argument anew: a TimeProvider from the module, the zone id from its module
      // method, new ticket use cases with their own repositories, and a multiplex security use
      // case whose map has only the Nop entry.
      return MobilityTicketModule_Companion_CreateTicketRenderingComponentFactory.createTicketRenderingComponent(appContext, timeProvider(), MobilityTicketModule_Companion_ZoneIdFactory.zoneId(), mobileShopTicketUseCases(), multiplexGetTicketSecurityProviderUseCase());
    }

    @Override
    public ExceptionHandlingUiComponent getExceptionHandlingUiComponent() {
      // Returns the SingleCheck-cached component, building it on first use.
      return exceptionHandlingUiComponentProvider.get();
    }

    @Override
    public SubscriptionUiComponent getSubscriptionUiComponent() {
      // Creates a new UI component each call, always over the one cached
      // MobileShopSubscriptionUseCases.
      return MobilitySubscriptionModule_Companion_CreateSubscriptionUiComponentFactory.createSubscriptionUiComponent(appContext, mobileShopSubscriptionUseCasesProvider.get());
    }

    @Override
    public MobileShopSession getSession() {
      // The first call creates the session through the delegate installed in initialize2; every
      // later call and every injected session field receives that instance.
      return mobileShopSessionProvider.get();
    }

    @Override
    public CartContextStorage getCartContextStorage() {
      // Returns the cached instance shared by all fragments and view models that take
      // CartContextStorage.
      return cartContextStorageProvider.get();
    }

    @Override
    public CustomerCurrentRequestWrapper getCustomerCurrentRequestWrapper() {
      // New wrapper, handler and dispatcher set on each call; the handler comes from the shared
      // NetworkComponent.
      return customerCurrentRequestWrapper();
    }

    @Override
    public SharedPreferences getEncryptedSharedPreferences() {
      // Returns the single cached SharedPreferences, the same object every SharedPrefsWrapper in
      // this component wraps.
      return provideSharedPreferencesProvider.get();
    }

    @Override
    public QuickCheckoutPaymentRepository getQuickCheckoutPaymentRepository() {
      // New repository per call, backed by a new wrapper over the shared preferences.
      return quickCheckoutPaymentRepositoryImpl();
    }

    @Override
    public TConnectClientAuthRequestWrapper getTConnectClientAuthRequestWrapper() {
      // New wrapper per call, given the application scope and a handler from the shared
      // NetworkComponent.
      return tConnectClientAuthRequestWrapper();
    }

    @Override
    public NetworkComponent getNetworkComponent() {
      // Forces the network component, and with it the auth provider, into existence if nothing has
      // requested it yet.
      return networkComponentProvider.get();
    }

    @Override
    public TicketStorageHelper getTicketStorageHelper() {
      // Returns the cached helper shared with the workers and cart view models.
      return ticketStorageHelperProvider.get();
    }

    @Override
    public MobileShopSubscriptionUseCases getSubscriptionUseCases() {
      // Same cached instance the subscription UI component is built from.
      return mobileShopSubscriptionUseCasesProvider.get();
    }

    @Override
    public void inject(TicketDownloadWorker downloadWorker) {
      // Each public inject overload forwards to a private helper that sets the fields and returns
      // the instance; the return value is discarded here.
      injectTicketDownloadWorker(downloadWorker);
    }

    @Override
    public void inject(LoginFragment loginFragment) {
      injectLoginFragment(loginFragment);
    }

    @Override
    public void inject(ProductFragment productFragment) {
      injectProductFragment(productFragment);
    }

    @Override
    public void inject(CreditListFragment creditListFragment) {
      injectCreditListFragment(creditListFragment);
    }

    @Override
    public void inject(DashboardFragment dashboardFragment) {
      injectDashboardFragment(dashboardFragment);
    }

    @Override
    public void inject(FavoriteListFragment favoriteListFragment) {
      injectFavoriteListFragment(favoriteListFragment);
    }

    @Override
    public void inject(InvocationListFragment invocationListFragment) {
      injectInvocationListFragment(invocationListFragment);
    }

    @Override
    public void inject(LocationFragment locationFragment) {
      injectLocationFragment(locationFragment);
    }

    @Override
    public void inject(TicketListFragment ticketListFragment) {
      injectTicketListFragment(ticketListFragment);
    }

    @Override
    public void inject(TripFragment tripFragment) {
      injectTripFragment(tripFragment);
    }

    @Override
    public void inject(ProductListFragment productListFragment) {
      injectProductListFragment(productListFragment);
    }

    @Override
    public void inject(TicketListPagerFragment ticketListPagerFragment) {
      injectTicketListPagerFragment(ticketListPagerFragment);
    }

    @Override
    public void inject(ManifestSyncWorker manifestSyncWorker) {
      injectManifestSyncWorker(manifestSyncWorker);
    }

    @Override
    public void inject(BackendListFragment backendListFragment) {
      injectBackendListFragment(backendListFragment);
    }

    @Override
    public void inject(BaseCartFragment baseCartFragment) {
      injectBaseCartFragment(baseCartFragment);
    }

    @Override
    public void inject(BaseMessageFragment baseMessageFragment) {
      injectBaseMessageFragment(baseMessageFragment);
    }

    @Override
    public void inject(SummaryFragment summaryFragment) {
      injectSummaryFragment(summaryFragment);
    }

    @Override
    public void inject(InvocationRepositoryWrapper invocationRepositoryWrapper) {
      // Wrapper objects are constructed elsewhere and filled here with a repository and a
      // dispatcher set, like the other wrapper overloads below.
      injectInvocationRepositoryWrapper(invocationRepositoryWrapper);
    }

    @Override
    public void inject(TicketSyncWorker ticketSyncWorker) {
      injectTicketSyncWorker(ticketSyncWorker);
    }

    @Override
    public void inject(ProductPresetRepositoryWrapper productPresetRepositoryWrapper) {
      injectProductPresetRepositoryWrapper(productPresetRepositoryWrapper);
    }

    @Override
    public void inject(ReceiptFragment receiptFragment) {
      injectReceiptFragment(receiptFragment);
    }

    @Override
    public void inject(ResourceWorker resourceWorker) {
      injectResourceWorker(resourceWorker);
    }

    @Override
    public void inject(ResourceRepositoryWrapper resourceRepositoryWrapper) {
      injectResourceRepositoryWrapper(resourceRepositoryWrapper);
    }

    @Override
    public void inject(InfoOptionFragment infoOptionFragment) {
      injectInfoOptionFragment(infoOptionFragment);
    }

    @Override
    public void inject(TConnectBrowserFragment tConnectBrowserFragment) {
      injectTConnectBrowserFragment(tConnectBrowserFragment);
    }

    @Override
    public void inject(ViewTypeDateFixed viewTypeDateFixed) {
      injectViewTypeDateFixed(viewTypeDateFixed);
    }

    @Override
    public void inject(LogWorker logWorker) {
      injectLogWorker(logWorker);
    }

    @Override
    public void inject(LogMessageRepositoryWrapper logMessageRepositoryWrapper) {
      injectLogMessageRepositoryWrapper(logMessageRepositoryWrapper);
    }

    @Override
    public void inject(HtaccessRepositoryWrapper htaccessRepositoryWrapper) {
      injectHtaccessRepositoryWrapper(htaccessRepositoryWrapper);
    }

    @Override
    public void inject(TicketUserListFragment ticketUserListFragment) {
      injectTicketUserListFragment(ticketUserListFragment);
    }

    @Override
    public void inject(TicketUserEditFragment ticketUserEditFragment) {
      injectTicketUserEditFragment(ticketUserEditFragment);
    }

    @Override
    public void inject(ViewTypeTicketUser viewTypeTicketUser) {
      injectViewTypeTicketUser(viewTypeTicketUser);
    }

    @Override
    public void inject(SQLiteToRoomMigrationHelper migrationHelper) {
      // Filling this helper creates seven dependencies, one of which opens the database and one of
      // which creates the session; see injectSQLiteToRoomMigrationHelper.
      injectSQLiteToRoomMigrationHelper(migrationHelper);
    }

    @Override
    public void inject(FavoriteRepositoryWrapperImpl favoriteRepositoryWrapper) {
      injectFavoriteRepositoryWrapperImpl(favoriteRepositoryWrapper);
    }

    @Override
    public void inject(ExternalProductFragment externalProductFragment) {
      injectExternalProductFragment(externalProductFragment);
    }

    @Override
    public void inject(ProductsWidgetUpdateWorker productsWidgetUpdateWorker) {
      injectProductsWidgetUpdateWorker(productsWidgetUpdateWorker);
    }

    @Override
    public void inject(TopSellerRepositoryWrapperImpl topSellerRepositoryWrapper) {
      injectTopSellerRepositoryWrapperImpl(topSellerRepositoryWrapper);
    }

    @Override
    public void inject(ProductRepositoryWrapperImpl productRepositoryWrapper) {
      injectProductRepositoryWrapperImpl(productRepositoryWrapper);
    }

    @Override
    public void inject(RenteroLibraryProductMatcherWrapperImpl productMatcher) {
      injectRenteroLibraryProductMatcherWrapperImpl(productMatcher);
    }

    @Override
    public void inject(RenteroLibraryProductPresetMatcherWrapperImpl productPresetMatcher) {
      injectRenteroLibraryProductPresetMatcherWrapperImpl(productPresetMatcher);
    }

    @Override
    public void inject(ProductVoucherFragment productVoucherFragment) {
      injectProductVoucherFragment(productVoucherFragment);
    }

    @Override
    public void inject(TicketMetaRepositoryWrapperImpl metaRepository) {
      injectTicketMetaRepositoryWrapperImpl(metaRepository);
    }

    @Override
    public void inject(TicketRepositoryWrapperImpl ticketRepository) {
      injectTicketRepositoryWrapperImpl(ticketRepository);
    }

    @Override
    public void inject(ViewTypeChoiceSubProduct viewTypeChoice) {
      injectViewTypeChoiceSubProduct(viewTypeChoice);
    }

    @Override
    public void inject(RenteroTicketActivity renteroTicketActivity) {
      injectRenteroTicketActivity(renteroTicketActivity);
    }

    @Override
    public void inject(PaymentListFragment paymentListFragment) {
      injectPaymentListFragment(paymentListFragment);
    }

    @Override
    public void inject(PaymentParameterFragment paymentParameterFragment) {
      injectPaymentParameterFragment(paymentParameterFragment);
    }

    @Override
    public void inject(SharedPrefsCryptoMigration sharedPrefsMigration) {
      injectSharedPrefsCryptoMigration(sharedPrefsMigration);
    }

    @Override
    public void inject(TConnectClientListFragment tconnectFragment) {
      injectTConnectClientListFragment(tconnectFragment);
    }

    @Override
    public void inject(ResubmitMailAction resubmitMailAction) {
      injectResubmitMailAction(resubmitMailAction);
    }

    @Override
    public void inject(AccountDeletionFragment accountDeletionFragment) {
      injectAccountDeletionFragment(accountDeletionFragment);
    }

    @Override
    public void inject(CustomerDataFragment customerDataFragment) {
      injectCustomerDataFragment(customerDataFragment);
    }

    @Override
    public void inject(CustomerLoginCredentialsFragment customerLoginCredentialsFragment) {
      injectCustomerLoginCredentialsFragment(customerLoginCredentialsFragment);
    }

    @Override
    public void inject(CustomerOptionItemHelper customerOptionItemHelper) {
      injectCustomerOptionItemHelper(customerOptionItemHelper);
    }

    private ResourceRepositoryImpl resourceRepositoryImpl() {
      // New repository per call, over a DAO fetched from the shared database.
      return new ResourceRepositoryImpl(resourceDao());
    }

    private ResourceDao resourceDao() {
      // Calls the module's static DAO method with the cached database; the first such call
      // anywhere opens the database.
      return DatabaseModule_ResourceDaoFactory.resourceDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private MultiplexGetTicketSecurityProviderUseCase multiplexGetTicketSecurityProviderUseCase() {
      // New multiplex use case per call over a freshly built one-entry map.
      return new MultiplexGetTicketSecurityProviderUseCase(mapOfClassOfAndProviderOfGetTicketSecurityProviderUseCase());
    }

    private Map<Class<?>, javax.inject.Provider<GetTicketSecurityProviderUseCase>> mapOfClassOfAndProviderOfGetTicketSecurityProviderUseCase(
        ) {
      // Builds an immutable map with exactly one entry, keyed by
      // TicketSecurityProviderKey.Nop.class; a lookup for any other key finds nothing. The value
      // is the SingleCheck provider, so the Nop provider is normally created once even though the
      // map is rebuilt per call, and the raw cast lets a provider of NopTicketSecurityProvider
      // stand as a provider of the use-case interface.
      return Collections.<Class<?>, javax.inject.Provider<GetTicketSecurityProviderUseCase>>singletonMap(TicketSecurityProviderKey.Nop.class, (javax.inject.Provider) nopTicketSecurityProvider);
    }

    private MobileShopTicketUseCases mobileShopTicketUseCases() {
      // ticketRepositoryImpl() builds its own meta repository, so the ticket repository and the
      // meta repository passed here are two distinct TicketMetaRepositoryImpl objects over the
      // same DAO source.
      return new MobileShopTicketUseCases(ticketRepositoryImpl(), ticketMetaRepositoryImpl(), appContext);
    }

    private TimeProvider timeProvider() {
      // Asks the module with the raw context on each call; this result is not the one the cached
      // network time utilities captured.
      return NetworkTimeModule_Companion_TimeProviderFactory.timeProvider(appContext);
    }

    private BackendChangeUseCaseImpl backendChangeUseCaseImpl() {
      // Mixes fresh and shared objects: seven repositories are built for this call, each over a
      // new DAO from the cached database, while the network component, session and cart storage
      // are the component-wide instances. The favorite repository also builds its own product
      // repository, so two product repositories exist per call.
      return new BackendChangeUseCaseImpl(appContext, locationRepositoryImpl(), messageRepositoryImpl(), favoriteRepositoryImpl(), productRepositoryImpl(), ticketMetaRepositoryImpl(), logMessageRepositoryImpl(), resourceRepositoryImpl(), networkComponentProvider.get(), mobileShopSessionProvider.get(), cartContextStorageProvider.get());
    }

    private StorageRepositoryImpl storageRepositoryImpl() {
      // Calling this creates the session if it does not yet exist. The preferences wrapper is a
      // new one from getSharedPrefsWrapper, and the zone id is handed over as its factory object,
      // the same way initialize wires this parameter.
      return new StorageRepositoryImpl(mobileShopSessionProvider.get(), storageDao(), storageRequestHandler(), networkTimeUtilsImplProvider.get(), new CoDispatchersImpl(), getSharedPrefsWrapper(), MobilityTicketModule_Companion_ZoneIdFactory.create());
    }

    private StorageDao storageDao() {
      return DatabaseModule_StorageDaoFactory.storageDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private StorageRequestHandler storageRequestHandler() {
      // Asks the shared NetworkComponent for a new storage handler on each call.
      return NetworkModule_Companion_StorageHandlerFactory.storageHandler(networkComponentProvider.get());
    }

    private StorageRepositoryWrapperImpl storageRepositoryWrapperImpl() {
      // Wraps a new storage repository with a new dispatcher set and the application scope.
      return new StorageRepositoryWrapperImpl(new CoDispatchersImpl(), storageRepositoryImpl(), scope);
    }

    private TConnectServerDao tConnectServerDao() {
      return DatabaseModule_TconnectDaoFactory.tconnectDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private TConnectRepositoryImpl tConnectRepositoryImpl() {
      // New repository and DAO each call; ManifestSyncWorker and CustomerOptionItemHelper each
      // receive their own.
      return new TConnectRepositoryImpl(tConnectServerDao());
    }

    private CustomerCurrentRequestWrapper customerCurrentRequestWrapper() {
      // The handler comes from the shared NetworkComponent; the dispatchers are new per wrapper.
      return new CustomerCurrentRequestWrapper(customerCurrentRequestHandler(), new CoDispatchersImpl());
    }

    private CustomerCurrentRequestHandler customerCurrentRequestHandler() {
      return NetworkModule_Companion_GetCustomerCurrentHandlerFactory.getCustomerCurrentHandler(networkComponentProvider.get());
    }

    private QuickCheckoutPaymentRepositoryImpl quickCheckoutPaymentRepositoryImpl() {
      // Backed by a new preferences wrapper, so repositories from separate calls share state only
      // through the cached SharedPreferences.
      return new QuickCheckoutPaymentRepositoryImpl(getSharedPrefsWrapper());
    }

    private TConnectClientAuthRequestWrapper tConnectClientAuthRequestWrapper() {
      // Receives the application scope, so it shares that scope with ResubmitMailAction and
      // CustomerOptionItemHelper.
      return new TConnectClientAuthRequestWrapper(tConnectRequestHandler(), new CoDispatchersImpl(), scope);
    }

    private TConnectRequestHandler tConnectRequestHandler() {
      return NetworkModule_Companion_GetTConnectRequestHandlerFactory.getTConnectRequestHandler(networkComponentProvider.get());
    }

    private TicketRequestHandler ticketRequestHandler() {
      // Used by both ticket workers; each injection asks the NetworkComponent for a handler again.
      return NetworkModule_Companion_GetTicketRequestHandlerFactory.getTicketRequestHandler(networkComponentProvider.get());
    }

    private TicketRepositoryImpl ticketRepositoryImpl() {
      // Passes a fresh meta repository, so no two TicketRepositoryImpl objects share a meta
      // repository object.
      return new TicketRepositoryImpl(ticketDao(), ticketMetaRepositoryImpl());
    }

    private TicketDao ticketDao() {
      return DatabaseModule_TicketDaoFactory.ticketDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private TicketMetaRepositoryImpl ticketMetaRepositoryImpl() {
      // Combines a DAO from the shared database, a new dispatcher set and a TimeProviderImpl over
      // the shared NetworkTimeUtilsImpl.
      return new TicketMetaRepositoryImpl(ticketMetaDao(), new CoDispatchersImpl(), timeProviderImpl());
    }

    private TicketMetaDao ticketMetaDao() {
      return DatabaseModule_MetaDaoFactory.metaDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private TimeProviderImpl timeProviderImpl() {
      // Each TimeProviderImpl is new, but all delegate to the one cached network time utilities.
      return new TimeProviderImpl(networkTimeUtilsImplProvider.get());
    }

    private CreditRepositoryImpl creditRepositoryImpl() {
      // New credit repository per call; the DAO comes from the shared database.
      return new CreditRepositoryImpl(creditInfoDao());
    }

    private CreditInfoDao creditInfoDao() {
      return DatabaseModule_CreditInfoDaoFactory.creditInfoDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private TripRepositoryImpl tripRepositoryImpl() {
      return new TripRepositoryImpl(tripDao());
    }

    private TripDao tripDao() {
      return DatabaseModule_TripDaoFactory.tripDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private TopSellerRepositoryImpl topSellerRepositoryImpl() {
      return new TopSellerRepositoryImpl(topSellerDao());
    }

    private TopSellerDao topSellerDao() {
      return DatabaseModule_TopSellerDaoFactory.topSellerDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private HtaccessRepositoryImpl htaccessRepositoryImpl() {
      return new HtaccessRepositoryImpl(htaccessDao());
    }

    private HtaccessDao htaccessDao() {
      return DatabaseModule_HtaccesDaoFactory.htaccesDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private ProductRepositoryImpl productRepositoryImpl() {
      // Each product repository gets its own DAO but the shared network time, so repositories made
      // at different moments read time from the same source.
      return new ProductRepositoryImpl(baseProductDao(), networkTimeUtilsImplProvider.get());
    }

    private BaseProductDao baseProductDao() {
      return DatabaseModule_ProductDaoFactory.productDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private LogMessageRepositoryImpl logMessageRepositoryImpl() {
      return new LogMessageRepositoryImpl(logMessageDao());
    }

    private LogMessageDao logMessageDao() {
      return DatabaseModule_LogMessageDaoFactory.logMessageDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private MessageRepositoryImpl messageRepositoryImpl() {
      return new MessageRepositoryImpl(messageDao());
    }

    private MessageDao messageDao() {
      return DatabaseModule_MessageDaoFactory.messageDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private LocationRepositoryImpl locationRepositoryImpl() {
      // New location repository per call; the DAO comes from the shared database.
      return new LocationRepositoryImpl(locationDao());
    }

    private LocationDao locationDao() {
      return DatabaseModule_LocationDaoFactory.locationDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private FavoriteRepositoryImpl favoriteRepositoryImpl() {
      // Builds its own product repository, so every favorite repository carries a separate
      // ProductRepositoryImpl.
      return new FavoriteRepositoryImpl(favoriteDao(), productRepositoryImpl());
    }

    private FavoriteDao favoriteDao() {
      return DatabaseModule_FavoriteDaoFactory.favoriteDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    /**
     * Last stage: product presets, the product view model and its assisted factory, the
     * three-entry saved-state factory map, the two view-model factories injected into fragments,
     * and the favorite, ticket-list, trip and backend assisted factories. It reads the view-model
     * map and product-list factory from initialize4, so it must run after that stage.
     */
    @SuppressWarnings("unchecked")
    private void initialize5(final DatabaseModule databaseModuleParam,
        final SharedPrefsModule sharedPrefsModuleParam, final Context appContextParam,
        final kotlinx.coroutines.CoroutineScope scopeParam) {
      // Reads productPresetDaoProvider, the last field assigned in initialize4.
      this.productPresetRepositoryImplProvider = ProductPresetRepositoryImpl_Factory.create(productPresetDaoProvider);
      this.renteroLibraryProductPresetMatcherProvider = RenteroLibraryProductPresetMatcher_Factory.create((javax.inject.Provider) productRepositoryImplProvider, (javax.inject.Provider) productPresetRepositoryImplProvider, (javax.inject.Provider) networkTimeUtilsImplProvider, securityProvider);
      this.proceedButtonChangeUseCaseImplProvider = ProceedButtonChangeUseCaseImpl_Factory.create(paymentMethodHandlerProvider);
      // Cached manager shared by every quick-checkout button use case.
      this.quickCheckoutPaymentMethodManagerProvider = DoubleCheck.provider(QuickCheckoutPaymentMethodManager_Factory.create(appContextProvider, mobileShopSessionProvider, (javax.inject.Provider) quickCheckoutPaymentRepositoryImplProvider));
      this.quickCheckoutButtonChangeUseCaseImplProvider = QuickCheckoutButtonChangeUseCaseImpl_Factory.create(sharedPrefsWrapperProvider, mobileShopSessionProvider, (javax.inject.Provider) quickCheckoutPaymentMethodManagerProvider);
      this.buyRequestUseCaseProvider = BuyRequestUseCase_Factory.create(appContextProvider, mobileShopSessionProvider, getBuyRequestHandlerProvider, (javax.inject.Provider) networkTimeUtilsImplProvider, ticketStorageHelperProvider, (javax.inject.Provider) creditRepositoryImplProvider);
      // The product view model takes fourteen dependencies, including both matcher providers and
      // three use-case providers wired just above, which must therefore come first.
      this.productViewModelProvider = ProductViewModel_Factory.create((javax.inject.Provider) creditRepositoryImplProvider, (javax.inject.Provider) productRepositoryImplProvider, (javax.inject.Provider) topSellerRepositoryImplProvider, (javax.inject.Provider) favoriteRepositoryImplProvider, (javax.inject.Provider) tConnectRepositoryImplProvider, renteroLibraryProductMatcherProvider, renteroLibraryProductPresetMatcherProvider, cartContextStorageProvider, getCartPriceRequestHandlerProvider, mobileShopSessionProvider, sharedPrefsWrapperProvider, proceedButtonChangeUseCaseImplProvider, quickCheckoutButtonChangeUseCaseImplProvider, buyRequestUseCaseProvider);
      this.productViewModelFactoryProvider = ProductViewModel_Factory_Impl.createFactoryProvider(productViewModelProvider);
      this.tConnectBrowserViewModelProvider = TConnectBrowserViewModel_Factory.create((javax.inject.Provider) tConnectRepositoryImplProvider, mobileShopSessionProvider, getTConnectRequestHandlerProvider, getCustomerDataRequestHandlerProvider);
      this.tConnectBrowserViewModelFactoryProvider = TConnectBrowserViewModel_Factory_Impl.createFactoryProvider(tConnectBrowserViewModelProvider);
      // MapFactory yields a map of values: each get() calls the three assisted-factory providers
      // and places their results under ProductListViewModel, ProductViewModel and
      // TConnectBrowserViewModel. The builder is sized to those three entries.
      this.mapOfClassOfAndSavedStateViewModelFactoryOfProvider = MapFactory.<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>builder(3).put(ProductListViewModel.class, (Provider) productListViewModelFactoryProvider).put(ProductViewModel.class, (Provider) productViewModelFactoryProvider).put(TConnectBrowserViewModel.class, (Provider) tConnectBrowserViewModelFactoryProvider).build();
      // Receives both maps: the 19 view-model classes with providers and the 3 with assisted
      // factories, 22 classes in total.
      this.mobileShopViewModelSavedStateHandleFactoryProvider = MobileShopViewModelSavedStateHandleFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider, mapOfClassOfAndSavedStateViewModelFactoryOfProvider);
      // Exposes that factory through its assisted Factory interface; this is what
      // savedStateHandleFactoryProvider.get() returns to fragments.
      this.savedStateHandleFactoryProvider = MobileShopViewModelSavedStateHandleFactory_Factory_Impl.createFactoryProvider(mobileShopViewModelSavedStateHandleFactoryProvider);
      this.favoriteRepositoryWrapperImplProvider = FavoriteRepositoryWrapperImpl_Factory.create(appContextProvider, (javax.inject.Provider) favoriteRepositoryImplProvider, (javax.inject.Provider) CoDispatchersImpl_Factory.create());
      this.favoriteManagerProvider = FavoriteManager_Factory.create(favoriteRepositoryWrapperImplProvider);
      // Assisted FavoriteManager.Factory injected into the product and external-product fragments.
      this.favoriteManagerFactoryProvider = FavoriteManager_Factory_Impl.createFactoryProvider(favoriteManagerProvider);
      // Cached, and given only the 19-entry provider map, not the saved-state map.
      this.mobileShopViewModelFactoryProvider = DoubleCheck.provider(MobileShopViewModelFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider));
      this.ticketListViewModelProvider = TicketListViewModel_Factory.create((javax.inject.Provider) tripRepositoryImplProvider, (javax.inject.Provider) tConnectRepositoryImplProvider, (javax.inject.Provider) ticketMetaRepositoryImplProvider, workManagerProvider, (javax.inject.Provider) networkTimeUtilsImplProvider, mobileShopSessionProvider);
      // Assisted factory shared by the ticket-list and ticket-list-pager fragments.
      this.ticketListViewModelFactoryProvider = TicketViewModelModule_TicketListViewModelFactory_Impl.createFactoryProvider(ticketListViewModelProvider);
      this.connectTripWithTicketMetaUseCaseImplProvider = ConnectTripWithTicketMetaUseCaseImpl_Factory.create((javax.inject.Provider) tripRepositoryImplProvider, (javax.inject.Provider) ticketMetaRepositoryImplProvider, (javax.inject.Provider) networkTimeUtilsImplProvider);
      this.tripFragmentViewModelProvider = TripFragmentViewModel_Factory.create(connectTripWithTicketMetaUseCaseImplProvider);
      // Assisted factory injected into TripFragment; the view model gets a trip-to-meta use case
      // built from the trip, meta and network-time providers.
      this.tripFragmentViewModelFactoryProvider = TripViewModelModule_TripFragmentViewModelFactory_Impl.createFactoryProvider(tripFragmentViewModelProvider);
      // create() takes no providers, so this view model receives nothing from the component beyond
      // what its assisted factory is given.
      this.backendListViewModelProvider = BackendListViewModel_Factory.create();
      this.backendListViewModelFactoryProvider = BackendListViewModelModule_BackendListViewModelFactory_Impl.createFactoryProvider(backendListViewModelProvider);
    }

    private ProductPresetRepositoryImpl productPresetRepositoryImpl() {
      // New preset repository per call, over a DAO from the shared database.
      return new ProductPresetRepositoryImpl(productPresetDao());
    }

    private ProductPresetDao productPresetDao() {
      return DatabaseModule_ProductPresetDaoFactory.productPresetDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private RenteroLibraryProductMatcher renteroLibraryProductMatcher() {
      // Each matcher gets a new product repository and a security provider from a fresh module
      // call.
      return new RenteroLibraryProductMatcher(productRepositoryImpl(), getTicketSecurityProvider());
    }

    private RenteroLibraryProductPresetMatcher renteroLibraryProductPresetMatcher() {
      // Gets a new product repository, a new preset repository, the shared network time and a
      // fresh security provider.
      return new RenteroLibraryProductPresetMatcher(productRepositoryImpl(), productPresetRepositoryImpl(), networkTimeUtilsImplProvider.get(), getTicketSecurityProvider());
    }

    private CustomerDataRequestHandler getCustomerDataRequestHandler() {
      // Asks the shared NetworkComponent for a new handler; it is used only by
      // CustomerOptionItemHelper injection.
      return NetworkModule_Companion_GetCustomerDataRequestHandlerFactory.getCustomerDataRequestHandler(networkComponentProvider.get());
    }

    private EmailRequestHandler emailRequestHandler() {
      // Handler helpers like this one are not stored; each call asks the cached NetworkComponent
      // again.
      return NetworkModule_Companion_GetEmailRequestHandlerFactory.getEmailRequestHandler(networkComponentProvider.get());
    }

    private CustomerLoginRequestHandler customerLoginRequestHandler() {
      return NetworkModule_Companion_GetCustomerLoginCredentialsRequestHelperFactory.getCustomerLoginCredentialsRequestHelper(networkComponentProvider.get());
    }

    private ResourceDownloadUseCase resourceDownloadUseCase() {
      // Each use case gets its own htaccess header use case and log repository, so the sync and
      // resource workers never share them.
      return new ResourceDownloadUseCase(appContext, htaccessHeaderUseCase(), resourceRequestHandler(), logMessageRepositoryImpl());
    }

    private HtaccessHeaderUseCaseImpl htaccessHeaderUseCase() {
      // Wraps a new htaccess repository, distinct from any htaccess repository injected alongside
      // it.
      return new HtaccessHeaderUseCaseImpl(htaccessRepositoryImpl());
    }

    private ResourceRequestHandler resourceRequestHandler() {
      return NetworkModule_Companion_ResourceHandlerFactory.resourceHandler(networkComponentProvider.get());
    }

    private LogRequestHandler logRequestHandler() {
      return NetworkModule_Companion_LogHandlerFactory.logHandler(networkComponentProvider.get());
    }

    private SyncRequestHandler syncRequestHandler() {
      return NetworkModule_Companion_SynHandlerFactory.synHandler(networkComponentProvider.get());
    }

    private ManifestRequestHandler manifestRequestHandler() {
      return NetworkModule_Companion_GetManifestRequestHandlerFactory.getManifestRequestHandler(networkComponentProvider.get());
    }

    private ProductRequestHandler productRequestHandler() {
      return NetworkModule_Companion_GetProductRequestHandlerFactory.getProductRequestHandler(networkComponentProvider.get());
    }

    private MessagesRequestHandler messagesRequestHandler() {
      return NetworkModule_Companion_MessageHandlerFactory.messageHandler(networkComponentProvider.get());
    }

    private HolidayRepositoryImpl holidayRepositoryImpl() {
      // Gets the zone id as its factory object, as storageRepositoryImpl does.
      return new HolidayRepositoryImpl(holidayDao(), MobilityTicketModule_Companion_ZoneIdFactory.create());
    }

    private HolidayDao holidayDao() {
      return DatabaseModule_HolidayDaoFactory.holidayDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private SemesterRepositoryImpl semesterRepositoryImpl() {
      // New semester repository per call; the DAO comes from the shared database.
      return new SemesterRepositoryImpl(semesterDao());
    }

    private SemesterDao semesterDao() {
      return DatabaseModule_SemesterDaoFactory.semesterDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private InvocationRepositoryImpl invocationRepositoryImpl() {
      return new InvocationRepositoryImpl(invocationDao());
    }

    private InvocationDao invocationDao() {
      return DatabaseModule_InvocationDaoFactory.invocationDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private TicketUserRepositoryImpl ticketUserRepositoryImpl() {
      // Builds its own favorite repository, which in turn builds its own product repository.
      return new TicketUserRepositoryImpl(fileDir(), ticketUserDao(), favoriteRepositoryImpl());
    }

    private File fileDir() {
      // Asks the module for the directory with the application context on each call.
      return TicketUserModule_Companion_FileDirFactory.fileDir(appContext);
    }

    private TicketUserDao ticketUserDao() {
      return DatabaseModule_TicketUserDaoFactory.ticketUserDao(databaseModule, provideRoomDatabaseProvider.get());
    }

    private LegacyMigrations legacyMigrations() {
      // Gets a new wrapper over the shared preferences.
      return new LegacyMigrations(getSharedPrefsWrapper());
    }

    private ProductPresetsRequestHandler productPresetsRequestHandler() {
      return NetworkModule_Companion_ProductPresetHandlerFactory.productPresetHandler(networkComponentProvider.get());
    }

    /**
     * Sets eight fields: the worker shares the component's network time utilities, ticket storage
     * helper and session, while its repositories, handler, dispatcher set and download-state
     * receiver are new for this worker.
     */
    private TicketDownloadWorker injectTicketDownloadWorker(TicketDownloadWorker instance) {
      TicketDownloadWorker_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      TicketDownloadWorker_MembersInjector.injectTicketMetaRepository(instance, ticketMetaRepositoryImpl());
      TicketDownloadWorker_MembersInjector.injectTicketRepository(instance, ticketRepositoryImpl());
      TicketDownloadWorker_MembersInjector.injectTicketDownloadStateReceiver(instance, new TicketDownloadStateReceiverImpl());
      TicketDownloadWorker_MembersInjector.injectTicketRequestHandler(instance, ticketRequestHandler());
      TicketDownloadWorker_MembersInjector.injectNetworkTimeUtils(instance, networkTimeUtilsImplProvider.get());
      TicketDownloadWorker_MembersInjector.injectTicketStorageHelper(instance, ticketStorageHelperProvider.get());
      TicketDownloadWorker_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      return instance;
    }

    /**
     * Sets the BaseCartFragment field first, then the fragment's own fields; every fragment below
     * that extends BaseCartFragment follows the same base-first order.
     */
    private LoginFragment injectLoginFragment(LoginFragment instance) {
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      LoginFragment_MembersInjector.injectStorageRepository(instance, storageRepositoryWrapperImpl());
      LoginFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      LoginFragment_MembersInjector.injectSharedPrefsWrapper(instance, getSharedPrefsWrapper());
      LoginFragment_MembersInjector.injectCartContextStorage(instance, cartContextStorageProvider.get());
      return instance;
    }

    /**
     * Besides the saved-state factory, receives the favorite-manager factory, the session and new
     * quick-checkout and preferences objects.
     */
    private ProductFragment injectProductFragment(ProductFragment instance) {
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      ProductFragment_MembersInjector.injectFavoriteManagerFactory(instance, favoriteManagerFactoryProvider.get());
      ProductFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      ProductFragment_MembersInjector.injectQuickCheckoutPaymentRepository(instance, quickCheckoutPaymentRepositoryImpl());
      ProductFragment_MembersInjector.injectSharedPrefsWrapper(instance, getSharedPrefsWrapper());
      return instance;
    }

    private CreditListFragment injectCreditListFragment(CreditListFragment instance) {
      // Only field is the cached view-model factory, which can build CreditListViewModel from the
      // 19-entry map.
      CreditListFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    /**
     * Sets three view-model factory fields: the saved-state factory for the BaseCartFragment
     * field, then the same cached MobileShopViewModelFactory for both the BaseMessageFragment
     * field and the fragment's own.
     */
    private DashboardFragment injectDashboardFragment(DashboardFragment instance) {
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      BaseMessageFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      DashboardFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      DashboardFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      return instance;
    }

    private FavoriteListFragment injectFavoriteListFragment(FavoriteListFragment instance) {
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      FavoriteListFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    private InvocationListFragment injectInvocationListFragment(InvocationListFragment instance) {
      InvocationListFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    private LocationFragment injectLocationFragment(LocationFragment instance) {
      LocationFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    private TicketListFragment injectTicketListFragment(TicketListFragment instance) {
      // Receives the assisted ticket-list factory rather than either map-based factory.
      TicketListFragment_MembersInjector.injectViewModelFactoryProvider(instance, ticketListViewModelFactoryProvider.get());
      TicketListFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      return instance;
    }

    private TripFragment injectTripFragment(TripFragment instance) {
      TripFragment_MembersInjector.injectViewModelFactoryProvider(instance, tripFragmentViewModelFactoryProvider.get());
      return instance;
    }

    private ProductListFragment injectProductListFragment(ProductListFragment instance) {
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      BaseMessageFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      // Receives the saved-state factory twice, once for the base field and once as
      // vmFactoryFactory.
      ProductListFragment_MembersInjector.injectVmFactoryFactory(instance, savedStateHandleFactoryProvider.get());
      return instance;
    }

    private TicketListPagerFragment injectTicketListPagerFragment(TicketListPagerFragment instance) {
      // Shares the ticket-list assisted factory with TicketListFragment, plus the shared network
      // time and session.
      TicketListPagerFragment_MembersInjector.injectViewModelFactoryProvider(instance, ticketListViewModelFactoryProvider.get());
      TicketListPagerFragment_MembersInjector.injectNetworkTimeUtils(instance, networkTimeUtilsImplProvider.get());
      TicketListPagerFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      return instance;
    }

    /**
     * Sets nineteen fields. Nine repositories and four request handlers are built new for this
     * worker, as are the dispatchers and preferences wrapper, while the network time, session and
     * Json are shared. The htaccess repository here and the one inside the header use case are two
     * objects over the same database.
     */
    private ManifestSyncWorker injectManifestSyncWorker(ManifestSyncWorker instance) {
      ManifestSyncWorker_MembersInjector.injectProductPresetsRequestHandler(instance, productPresetsRequestHandler());
      ManifestSyncWorker_MembersInjector.injectHtaccessHeaderUseCase(instance, htaccessHeaderUseCase());
      ManifestSyncWorker_MembersInjector.injectHtaccessRepository(instance, htaccessRepositoryImpl());
      ManifestSyncWorker_MembersInjector.injectTConnectRepository(instance, tConnectRepositoryImpl());
      ManifestSyncWorker_MembersInjector.injectSemesterRepository(instance, semesterRepositoryImpl());
      ManifestSyncWorker_MembersInjector.injectHolidayRepository(instance, holidayRepositoryImpl());
      ManifestSyncWorker_MembersInjector.injectProductPresetRepository(instance, productPresetRepositoryImpl());
      ManifestSyncWorker_MembersInjector.injectMessagesRequestHandler(instance, messagesRequestHandler());
      ManifestSyncWorker_MembersInjector.injectMessagesRepository(instance, messageRepositoryImpl());
      // Building this repository creates the session if nothing else has yet.
      ManifestSyncWorker_MembersInjector.injectCustomerStorageRepository(instance, storageRepositoryImpl());
      ManifestSyncWorker_MembersInjector.injectFavoriteRepository(instance, favoriteRepositoryImpl());
      ManifestSyncWorker_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      ManifestSyncWorker_MembersInjector.injectProductRepository(instance, productRepositoryImpl());
      ManifestSyncWorker_MembersInjector.injectNetworkTimeUtils(instance, networkTimeUtilsImplProvider.get());
      ManifestSyncWorker_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      ManifestSyncWorker_MembersInjector.injectSharedPrefs(instance, getSharedPrefsWrapper());
      ManifestSyncWorker_MembersInjector.injectProductRequestHandler(instance, productRequestHandler());
      ManifestSyncWorker_MembersInjector.injectManifestRequestHandler(instance, manifestRequestHandler());
      ManifestSyncWorker_MembersInjector.injectJson(instance, jsonProvider.get());
      return instance;
    }

    private BackendListFragment injectBackendListFragment(BackendListFragment instance) {
      // Receives the assisted backend-list factory only.
      BackendListFragment_MembersInjector.injectViewModelFactoryProvider(instance, backendListViewModelFactoryProvider.get());
      return instance;
    }

    private BaseCartFragment injectBaseCartFragment(BaseCartFragment instance) {
      // The same single call every BaseCartFragment subclass injector begins with.
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      return instance;
    }

    private BaseMessageFragment injectBaseMessageFragment(BaseMessageFragment instance) {
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      BaseMessageFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    /**
     * Calls mobileShopViewModelFactoryProvider.get() twice, for the BaseMessageFragment field and
     * the SummaryFragment field; DoubleCheck makes both the same object.
     */
    private SummaryFragment injectSummaryFragment(SummaryFragment instance) {
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      BaseMessageFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      SummaryFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      SummaryFragment_MembersInjector.injectSharedPrefsWrapper(instance, getSharedPrefsWrapper());
      SummaryFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      SummaryFragment_MembersInjector.injectCartContextStorage(instance, cartContextStorageProvider.get());
      return instance;
    }

    private InvocationRepositoryWrapper injectInvocationRepositoryWrapper(InvocationRepositoryWrapper instance) {
      // Wrapper injectors set a new repository and a new CoDispatchersImpl; the other wrapper
      // injectors below follow the same pattern.
      InvocationRepositoryWrapper_MembersInjector.injectInvocationRepository(instance, invocationRepositoryImpl());
      InvocationRepositoryWrapper_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    /**
     * Sets ten fields; the credit, trip, meta and ticket repositories, the download use case and
     * both handlers are new, while network time, session and the ticket storage helper are shared.
     */
    private TicketSyncWorker injectTicketSyncWorker(TicketSyncWorker instance) {
      TicketSyncWorker_MembersInjector.injectCreditRepository(instance, creditRepositoryImpl());
      TicketSyncWorker_MembersInjector.injectTripRepository(instance, tripRepositoryImpl());
      TicketSyncWorker_MembersInjector.injectTicketMetaRepository(instance, ticketMetaRepositoryImpl());
      TicketSyncWorker_MembersInjector.injectTicketRepository(instance, ticketRepositoryImpl());
      // The download use case brings its own htaccess and log repositories.
      TicketSyncWorker_MembersInjector.injectResourceDownloadUseCase(instance, resourceDownloadUseCase());
      TicketSyncWorker_MembersInjector.injectSyncRequestHandler(instance, syncRequestHandler());
      TicketSyncWorker_MembersInjector.injectMNetworkTimeUtils(instance, networkTimeUtilsImplProvider.get());
      TicketSyncWorker_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      TicketSyncWorker_MembersInjector.injectTicketRequestHandler(instance, ticketRequestHandler());
      TicketSyncWorker_MembersInjector.injectTicketStorageHelper(instance, ticketStorageHelperProvider.get());
      return instance;
    }

    private ProductPresetRepositoryWrapper injectProductPresetRepositoryWrapper(ProductPresetRepositoryWrapper instance) {
      ProductPresetRepositoryWrapper_MembersInjector.injectProductPresetRepository(instance, productPresetRepositoryImpl());
      ProductPresetRepositoryWrapper_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    private ReceiptFragment injectReceiptFragment(ReceiptFragment instance) {
      ReceiptFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      ReceiptFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      ReceiptFragment_MembersInjector.injectSharedPrefsWrapper(instance, getSharedPrefsWrapper());
      return instance;
    }

    /**
     * The resource request handler here and the one inside the download use case are fetched
     * separately from the shared NetworkComponent.
     */
    private ResourceWorker injectResourceWorker(ResourceWorker instance) {
      ResourceWorker_MembersInjector.injectResourceRequestHandler(instance, resourceRequestHandler());
      ResourceWorker_MembersInjector.injectResourceRepository(instance, resourceRepositoryImpl());
      ResourceWorker_MembersInjector.injectResourceDownloadUseCase(instance, resourceDownloadUseCase());
      return instance;
    }

    private ResourceRepositoryWrapper injectResourceRepositoryWrapper(ResourceRepositoryWrapper instance) {
      ResourceRepositoryWrapper_MembersInjector.injectResourceRepository(instance, resourceRepositoryImpl());
      ResourceRepositoryWrapper_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    private InfoOptionFragment injectInfoOptionFragment(InfoOptionFragment instance) {
      // Only the base field is set; the fragment's view models must come from the saved-state
      // factory.
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      return instance;
    }

    private TConnectBrowserFragment injectTConnectBrowserFragment(TConnectBrowserFragment instance) {
      // Only this fragment's own field; the saved-state factory it gets holds the
      // TConnectBrowserViewModel assisted factory.
      TConnectBrowserFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      return instance;
    }

    private ViewTypeDateFixed injectViewTypeDateFixed(ViewTypeDateFixed instance) {
      // New semester repository per view type, over the shared database.
      ViewTypeDateFixed_MembersInjector.injectSemesterRepository(instance, semesterRepositoryImpl());
      ViewTypeDateFixed_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    private LogWorker injectLogWorker(LogWorker instance) {
      // New log repository and log handler per worker, with the shared network time utilities.
      LogWorker_MembersInjector.injectLogMessageRepository(instance, logMessageRepositoryImpl());
      LogWorker_MembersInjector.injectLogRequestHandler(instance, logRequestHandler());
      LogWorker_MembersInjector.injectNetworkTimeUtils(instance, networkTimeUtilsImplProvider.get());
      return instance;
    }

    private LogMessageRepositoryWrapper injectLogMessageRepositoryWrapper(LogMessageRepositoryWrapper instance) {
      LogMessageRepositoryWrapper_MembersInjector.injectLogMessageRepository(instance, logMessageRepositoryImpl());
      LogMessageRepositoryWrapper_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    private HtaccessRepositoryWrapper injectHtaccessRepositoryWrapper(HtaccessRepositoryWrapper instance) {
      HtaccessRepositoryWrapper_MembersInjector.injectHtaccessRepository(instance, htaccessRepositoryImpl());
      HtaccessRepositoryWrapper_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    private TicketUserListFragment injectTicketUserListFragment(TicketUserListFragment instance) {
      // Receives the cached map-based factory, which holds TicketUserListViewModel, plus the
      // session.
      TicketUserListFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      TicketUserListFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      return instance;
    }

    private TicketUserEditFragment injectTicketUserEditFragment(TicketUserEditFragment instance) {
      TicketUserEditFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    private ViewTypeTicketUser injectViewTypeTicketUser(ViewTypeTicketUser instance) {
      // Each view type gets its own ticket-user repository, which in turn builds favorite and
      // product repositories.
      ViewTypeTicketUser_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      ViewTypeTicketUser_MembersInjector.injectTicketUserRepository(instance, ticketUserRepositoryImpl());
      return instance;
    }

    /**
     * Sets seven fields, all new except that the repositories share the cached database; building
     * the storage repository also creates the session if none exists yet.
     */
    private SQLiteToRoomMigrationHelper injectSQLiteToRoomMigrationHelper(SQLiteToRoomMigrationHelper instance) {
      SQLiteToRoomMigrationHelper_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      SQLiteToRoomMigrationHelper_MembersInjector.injectLegacyMigrations(instance, legacyMigrations());
      SQLiteToRoomMigrationHelper_MembersInjector.injectTicketUserRepository(instance, ticketUserRepositoryImpl());
      SQLiteToRoomMigrationHelper_MembersInjector.injectStorageRepository(instance, storageRepositoryImpl());
      SQLiteToRoomMigrationHelper_MembersInjector.injectFavoriteRepository(instance, favoriteRepositoryImpl());
      SQLiteToRoomMigrationHelper_MembersInjector.injectTicketMetaRepository(instance, ticketMetaRepositoryImpl());
      SQLiteToRoomMigrationHelper_MembersInjector.injectTicketRepository(instance, ticketRepositoryImpl());
      return instance;
    }

    private FavoriteRepositoryWrapperImpl injectFavoriteRepositoryWrapperImpl(FavoriteRepositoryWrapperImpl instance) {
      FavoriteRepositoryWrapperImpl_MembersInjector.injectFavoriteRepository(instance, favoriteRepositoryImpl());
      FavoriteRepositoryWrapperImpl_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    /**
     * Sets the base saved-state factory, the cached map-based factory and the favorite-manager
     * factory, in that order.
     */
    private ExternalProductFragment injectExternalProductFragment(ExternalProductFragment instance) {
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      ExternalProductFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      ExternalProductFragment_MembersInjector.injectFavoriteManagerFactory(instance, favoriteManagerFactoryProvider.get());
      return instance;
    }

    private ProductsWidgetUpdateWorker injectProductsWidgetUpdateWorker(ProductsWidgetUpdateWorker instance) {
      // Favorite and top-seller repositories are new for each worker; the preferences wrapper is
      // new over shared preferences.
      ProductsWidgetUpdateWorker_MembersInjector.injectMFavoriteRepository(instance, favoriteRepositoryImpl());
      ProductsWidgetUpdateWorker_MembersInjector.injectMTopSellerRepository(instance, topSellerRepositoryImpl());
      ProductsWidgetUpdateWorker_MembersInjector.injectSharedPrefs(instance, getSharedPrefsWrapper());
      return instance;
    }

    private TopSellerRepositoryWrapperImpl injectTopSellerRepositoryWrapperImpl(TopSellerRepositoryWrapperImpl instance) {
      TopSellerRepositoryWrapperImpl_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      TopSellerRepositoryWrapperImpl_MembersInjector.injectTopSellerRepository(instance, topSellerRepositoryImpl());
      return instance;
    }

    private ProductRepositoryWrapperImpl injectProductRepositoryWrapperImpl(ProductRepositoryWrapperImpl instance) {
      ProductRepositoryWrapperImpl_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      ProductRepositoryWrapperImpl_MembersInjector.injectProductRepository(instance, productRepositoryImpl());
      return instance;
    }

    private RenteroLibraryProductMatcherWrapperImpl injectRenteroLibraryProductMatcherWrapperImpl(RenteroLibraryProductMatcherWrapperImpl instance) {
      // Each wrapper gets its own matcher, built with a fresh security provider.
      RenteroLibraryProductMatcherWrapperImpl_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      RenteroLibraryProductMatcherWrapperImpl_MembersInjector.injectRenteroLibraryProductMatcher(instance, renteroLibraryProductMatcher());
      return instance;
    }

    private RenteroLibraryProductPresetMatcherWrapperImpl injectRenteroLibraryProductPresetMatcherWrapperImpl(RenteroLibraryProductPresetMatcherWrapperImpl instance) {
      RenteroLibraryProductPresetMatcherWrapperImpl_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      // Each wrapper gets its own preset matcher with new product and preset repositories.
      RenteroLibraryProductPresetMatcherWrapperImpl_MembersInjector.injectProductPresetMatcher(instance, renteroLibraryProductPresetMatcher());
      return instance;
    }

    private ProductVoucherFragment injectProductVoucherFragment(ProductVoucherFragment instance) {
      // Base field first, then the session and a new preferences wrapper.
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      ProductVoucherFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      ProductVoucherFragment_MembersInjector.injectSharedPrefsWrapper(instance, getSharedPrefsWrapper());
      return instance;
    }

    private TicketMetaRepositoryWrapperImpl injectTicketMetaRepositoryWrapperImpl(TicketMetaRepositoryWrapperImpl instance) {
      // Same repository-plus-dispatchers pattern as the other wrapper injectors.
      TicketMetaRepositoryWrapperImpl_MembersInjector.injectTicketMetaRepository(instance, ticketMetaRepositoryImpl());
      TicketMetaRepositoryWrapperImpl_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    private TicketRepositoryWrapperImpl injectTicketRepositoryWrapperImpl(TicketRepositoryWrapperImpl instance) {
      TicketRepositoryWrapperImpl_MembersInjector.injectTicketRepository(instance, ticketRepositoryImpl());
      TicketRepositoryWrapperImpl_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    private ViewTypeChoiceSubProduct injectViewTypeChoiceSubProduct(ViewTypeChoiceSubProduct instance) {
      ViewTypeChoiceSubProduct_MembersInjector.injectProductRepository(instance, productRepositoryImpl());
      ViewTypeChoiceSubProduct_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      return instance;
    }

    private RenteroTicketActivity injectRenteroTicketActivity(RenteroTicketActivity instance) {
      // The activity's only field is the shared network time utilities.
      RenteroTicketActivity_MembersInjector.injectNetworkTimeUtils(instance, networkTimeUtilsImplProvider.get());
      return instance;
    }

    private PaymentListFragment injectPaymentListFragment(PaymentListFragment instance) {
      // Receives the cached map-based factory, which holds PaymentViewModel, plus the shared cart
      // storage.
      PaymentListFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      PaymentListFragment_MembersInjector.injectCartContextStorage(instance, cartContextStorageProvider.get());
      return instance;
    }

    private PaymentParameterFragment injectPaymentParameterFragment(PaymentParameterFragment instance) {
      // Only the base field is set, as for InfoOptionFragment.
      BaseCartFragment_MembersInjector.injectViewModelFactoryProvider(instance, savedStateHandleFactoryProvider.get());
      return instance;
    }

    private SharedPrefsCryptoMigration injectSharedPrefsCryptoMigration(SharedPrefsCryptoMigration instance) {
      // Receives the raw cached SharedPreferences, not a wrapper, so it works on the same object
      // getEncryptedSharedPreferences returns.
      SharedPrefsCryptoMigration_MembersInjector.injectEncryptedSharedPreferences(instance, provideSharedPreferencesProvider.get());
      return instance;
    }

    private TConnectClientListFragment injectTConnectClientListFragment(TConnectClientListFragment instance) {
      // The cached map-based factory holds TConnectClientListViewModel, so this single field is
      // all the fragment gets.
      TConnectClientListFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    /**
     * Receives the application scope directly, along with a new email handler and a new
     * preferences wrapper.
     */
    private ResubmitMailAction injectResubmitMailAction(ResubmitMailAction instance) {
      ResubmitMailAction_MembersInjector.injectSharedPrefs(instance, getSharedPrefsWrapper());
      ResubmitMailAction_MembersInjector.injectRequestHandler(instance, emailRequestHandler());
      ResubmitMailAction_MembersInjector.injectScope(instance, scope);
      return instance;
    }

    private AccountDeletionFragment injectAccountDeletionFragment(AccountDeletionFragment instance) {
      // The map-based factory holds AccountDeletionViewModel, whose provider was wired in
      // initialize3.
      AccountDeletionFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    private CustomerDataFragment injectCustomerDataFragment(CustomerDataFragment instance) {
      // The session is set before the view-model factory here, the reverse of most injectors; each
      // setter is independent, so the order has no effect on the result.
      CustomerDataFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      CustomerDataFragment_MembersInjector.injectViewModelFactoryProvider(instance, mobileShopViewModelFactoryProvider.get());
      return instance;
    }

    private CustomerLoginCredentialsFragment injectCustomerLoginCredentialsFragment(CustomerLoginCredentialsFragment instance) {
      // The handler comes from the shared NetworkComponent; the session is shared and the
      // preferences wrapper is new.
      CustomerLoginCredentialsFragment_MembersInjector.injectRequestHandler(instance, customerLoginRequestHandler());
      CustomerLoginCredentialsFragment_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      CustomerLoginCredentialsFragment_MembersInjector.injectSharedPrefs(instance, getSharedPrefsWrapper());
      return instance;
    }

    /**
     * Sets five fields, including the application scope and a customer-data handler fetched anew
     * from the shared NetworkComponent.
     */
    private CustomerOptionItemHelper injectCustomerOptionItemHelper(CustomerOptionItemHelper instance) {
      CustomerOptionItemHelper_MembersInjector.injectMobileShopSession(instance, mobileShopSessionProvider.get());
      CustomerOptionItemHelper_MembersInjector.injectTConnectRepository(instance, tConnectRepositoryImpl());
      CustomerOptionItemHelper_MembersInjector.injectCoDispatchers(instance, new CoDispatchersImpl());
      CustomerOptionItemHelper_MembersInjector.injectScope(instance, scope);
      CustomerOptionItemHelper_MembersInjector.injectCustomerDataHandler(instance, getCustomerDataRequestHandler());
      return instance;
    }
  }
}
