/*
 * Builds DashboardViewModel instances for Dagger from twelve providers, one per constructor
 * dependency. get() asks each provider for its value and passes all twelve to newInstance. create
 * wraps a set of providers into a factory, and newInstance lets callers pass ready objects without
 * any providers. All three parameter lists follow the same order as the DashboardViewModel
 * constructor, so they must change together when that constructor gains, loses or reorders a
 * dependency.
 */
package de.rendavia.mticket.buyticket.dashboard;

import androidx.work.WorkManager;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.category.CategoryRepository;
import de.rendavia.mticket.buyticket.credit.CreditRepository;
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepository;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository;
import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.buyticket.productlist.FillCategoryTreeWithProductsUseCase;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.peer.ticket.TicketMetaRepository;
import de.rendavia.mticket.peer.trip.TripRepository;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
    /**
     * Providers are stored rather than resolved here. Dependencies are therefore fetched only when
     * get() runs, and each field is set exactly once in the constructor.
     */
    private final Provider<CategoryRepository> categoryRepositoryProvider;
    private final Provider<CoDispatchers> coDispatchersProvider;
    private final Provider<CreditRepository> creditRepositoryProvider;
    private final Provider<FavoriteRepository> favoriteRepositoryProvider;
    private final Provider<FillCategoryTreeWithProductsUseCase> fillCategoryTreeWithProductsUseCaseProvider;
    private final Provider<MobileShopSession> mobileShopSessionProvider;
    private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;
    private final Provider<ProductRepository> productRepositoryProvider;
    private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;
    private final Provider<TopSellerRepository> topSellerRepositoryProvider;
    private final Provider<TripRepository> tripRepositoryProvider;
    private final Provider<WorkManager> workManagerProvider;

    /**
     * Parameter position is the contract that create and its callers rely on. Each assignment maps
     * a parameter to its field by name, so the alphabetical order in which the fields are declared
     * has no effect.
     */
    public DashboardViewModel_Factory(Provider<CategoryRepository> categoryRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<TopSellerRepository> topSellerRepositoryProvider, Provider<TripRepository> tripRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<FillCategoryTreeWithProductsUseCase> fillCategoryTreeWithProductsUseCaseProvider, Provider<CreditRepository> creditRepositoryProvider, Provider<WorkManager> workManagerProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
        this.categoryRepositoryProvider = categoryRepositoryProvider;
        this.productRepositoryProvider = productRepositoryProvider;
        this.topSellerRepositoryProvider = topSellerRepositoryProvider;
        this.tripRepositoryProvider = tripRepositoryProvider;
        this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
        this.coDispatchersProvider = coDispatchersProvider;
        this.favoriteRepositoryProvider = favoriteRepositoryProvider;
        this.fillCategoryTreeWithProductsUseCaseProvider = fillCategoryTreeWithProductsUseCaseProvider;
        this.creditRepositoryProvider = creditRepositoryProvider;
        this.workManagerProvider = workManagerProvider;
        this.networkTimeUtilsProvider = networkTimeUtilsProvider;
        this.mobileShopSessionProvider = mobileShopSessionProvider;
    }

    @Override // javax.inject.Provider
    public DashboardViewModel get() {
        // Each call asks all twelve providers once, in constructor order, and builds a new view
        // model. Whether the dependencies are shared between view models depends on each
        // provider's scope. If any provider throws, nothing is constructed.
        return newInstance(this.categoryRepositoryProvider.get(), this.productRepositoryProvider.get(), this.topSellerRepositoryProvider.get(), this.tripRepositoryProvider.get(), this.ticketMetaRepositoryProvider.get(), this.coDispatchersProvider.get(), this.favoriteRepositoryProvider.get(), this.fillCategoryTreeWithProductsUseCaseProvider.get(), this.creditRepositoryProvider.get(), this.workManagerProvider.get(), this.networkTimeUtilsProvider.get(), this.mobileShopSessionProvider.get());
    }

    /**
     * A static entry point that forwards the twelve providers unchanged, in the same order, to the
     * constructor.
     */
    public static DashboardViewModel_Factory create(Provider<CategoryRepository> categoryRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<TopSellerRepository> topSellerRepositoryProvider, Provider<TripRepository> tripRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<FillCategoryTreeWithProductsUseCase> fillCategoryTreeWithProductsUseCaseProvider, Provider<CreditRepository> creditRepositoryProvider, Provider<WorkManager> workManagerProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
        return new DashboardViewModel_Factory(categoryRepositoryProvider, productRepositoryProvider, topSellerRepositoryProvider, tripRepositoryProvider, ticketMetaRepositoryProvider, coDispatchersProvider, favoriteRepositoryProvider, fillCategoryTreeWithProductsUseCaseProvider, creditRepositoryProvider, workManagerProvider, networkTimeUtilsProvider, mobileShopSessionProvider);
    }

    /**
     * Skips the providers entirely and passes its arguments in the same positional order to the
     * DashboardViewModel constructor. get() and direct callers therefore build the view model the
     * same way.
     */
    public static DashboardViewModel newInstance(CategoryRepository categoryRepository, ProductRepository productRepository, TopSellerRepository topSellerRepository, TripRepository tripRepository, TicketMetaRepository ticketMetaRepository, CoDispatchers coDispatchers, FavoriteRepository favoriteRepository, FillCategoryTreeWithProductsUseCase fillCategoryTreeWithProductsUseCase, CreditRepository creditRepository, WorkManager workManager, NetworkTimeUtils networkTimeUtils, MobileShopSession mobileShopSession) {
        return new DashboardViewModel(categoryRepository, productRepository, topSellerRepository, tripRepository, ticketMetaRepository, coDispatchers, favoriteRepository, fillCategoryTreeWithProductsUseCase, creditRepository, workManager, networkTimeUtils, mobileShopSession);
    }
}
