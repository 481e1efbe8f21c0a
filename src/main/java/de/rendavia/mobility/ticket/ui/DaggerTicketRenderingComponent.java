/*
 * Builds the ticket rendering dependency graph, exposes ShowTicketUseCase and
 * TicketIntentProvider, and injects TicketActivity. Factory null-checks five inputs and builds
 * TicketRenderingComponentImpl, whose initialize wires the graph once: the bitmap helpers and
 * presenters feed TicketViewModel_Factory, which is wrapped as a TicketViewModel.Factory. That
 * factory is registered under TicketViewModel.class in a saved-state factory map, and the map is
 * passed to ViewModelFactory_Factory. TicketActivity receives the shared TimeProvider and one
 * ViewModelFactory.Factory, while the use case and the intent provider are created anew on each
 * call.
 */
package de.rendavia.mobility.ticket.ui;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import dagger.internal.InstanceFactory;
import dagger.internal.MapFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.rendavia.mobility.core.coroutines.DispatchersModule_Companion_CoroutineContextFactory;
import de.rendavia.mobility.core.ui.BitmapHelper;
import de.rendavia.mobility.core.ui.BitmapHelper_Factory;
import de.rendavia.mobility.core.ui.SavedStateViewModelFactory;
import de.rendavia.mobility.core.ui.ViewModelFactory;
import de.rendavia.mobility.core.ui.ViewModelFactory_Factory;
import de.rendavia.mobility.core.ui.ViewModelFactory_Factory_Impl;
import de.rendavia.mobility.ticket.api.GetSecuredTicketUseCase;
import de.rendavia.mobility.ticket.api.GetTicketUseCase;
import de.rendavia.mobility.ticket.api.ShowTicketUseCase;
import de.rendavia.mobility.ticket.api.TicketActionUseCase;
import de.rendavia.mobility.ticket.api.TicketIntentProvider;
import de.rendavia.mobility.ticket.api.TicketUseCases;
import de.rendavia.mobility.ticket.ui.common.EntitlementCodeBitmapGenerator;
import de.rendavia.mobility.ticket.ui.common.EntitlementCodeBitmapGenerator_Factory;
import de.rendavia.mobility.ticket.ui.common.TicketActivity;
import de.rendavia.mobility.ticket.ui.common.TicketActivity_MembersInjector;
import de.rendavia.mobility.ticket.ui.common.TicketViewModel;
import de.rendavia.mobility.ticket.ui.common.TicketViewModel_Factory;
import de.rendavia.mobility.ticket.ui.common.TicketViewModel_Factory_Impl;
import de.rendavia.mobility.ticket.ui.nativeticket.NativeTicketPresenter;
import de.rendavia.mobility.ticket.ui.nativeticket.NativeTicketPresenter_Factory;
import de.rendavia.mobility.ticket.ui.webticket.WebTicketPresenter;
import de.rendavia.mobility.ticket.ui.webticket.WebTicketPresenter_Factory;
import de.rendavia.networktime.TimeProvider;

import java.time.ZoneId;
import java.util.Map;

public final class DaggerTicketRenderingComponent {
    private DaggerTicketRenderingComponent() {
    }

    /**
     * Each call returns a new stateless Factory, and each create on it builds a separate graph.
     */
    public static TicketRenderingComponent.Factory factory() {
        return new Factory();
    }

    /**
     * Reads the action use case from TicketUseCases on every get(), throwing NullPointerException
     * through Preconditions if the holder returns null.
     */
    private static final class GetTicketActionUseCaseProvider implements Provider<TicketActionUseCase> {
        private final TicketUseCases ticketUseCases;

        GetTicketActionUseCaseProvider(TicketUseCases ticketUseCases) {
            this.ticketUseCases = ticketUseCases;
        }

        @Override // javax.inject.Provider
        public TicketActionUseCase get() {
            return Preconditions.checkNotNullFromComponent(this.ticketUseCases.getTicketActionUseCase());
        }
    }

    /**
     * Same bridge for GetTicketUseCase, with the same per-call lookup and null check.
     */
    private static final class GetGetTicketUseCaseProvider implements Provider<GetTicketUseCase> {
        private final TicketUseCases ticketUseCases;

        GetGetTicketUseCaseProvider(TicketUseCases ticketUseCases) {
            this.ticketUseCases = ticketUseCases;
        }

        @Override // javax.inject.Provider
        public GetTicketUseCase get() {
            return Preconditions.checkNotNullFromComponent(this.ticketUseCases.getGetTicketUseCase());
        }
    }

    private static final class TicketRenderingComponentImpl extends TicketRenderingComponent {
        private Provider<BitmapHelper> bitmapHelperProvider;
        private Provider<EntitlementCodeBitmapGenerator> entitlementCodeBitmapGeneratorProvider;
        /**
         * Kept as a field because ticketIntentProviderImpl builds a new TicketIntentProviderImpl
         * from it on each call.
         */
        private final Context context;
        private Provider<GetSecuredTicketUseCase> getSecuredTicketUseCaseProvider;
        private Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> mapOfClassOfAndSavedStateViewModelFactoryOfProvider;
        private Provider<NativeTicketPresenter> nativeTicketPresenterProvider;
        private TicketViewModel_Factory ticketViewModelProvider;
        private Provider<TicketViewModel.Factory> ticketViewModelFactoryProvider;
        private Provider<TimeProvider> timeProviderProvider;
        /**
         * Held directly so TicketActivity gets the exact instance passed to the factory, without
         * going through timeProviderProvider.
         */
        private final TimeProvider timeProvider;
        private Provider<ViewModelFactory.Factory> viewModelFactoryFactoryProvider;
        private ViewModelFactory_Factory viewModelFactoryProvider;
        private Provider<WebTicketPresenter> webTicketPresenterProvider;
        private Provider<ZoneId> zoneIdProvider;
        private Provider<GetTicketUseCase> getGetTicketUseCaseProvider;
        private Provider<TicketActionUseCase> getTicketActionUseCaseProvider;
        private final TicketRenderingComponentImpl ticketRenderingComponentImpl = this;

        /**
         * Context and TimeProvider are stored before initialize runs, since the accessor and
         * injection methods read them directly rather than through providers.
         */
        private TicketRenderingComponentImpl(TicketUseCases ticketUseCasesParam, Context contextParam, TimeProvider timeProviderParam, ZoneId zoneIdParam, GetSecuredTicketUseCase getSecuredTicketUseCaseParam) {
            this.context = contextParam;
            this.timeProvider = timeProviderParam;
            initialize(ticketUseCasesParam, contextParam, timeProviderParam, zoneIdParam, getSecuredTicketUseCaseParam);
        }

        /**
         * Not cached: each call returns a new TicketIntentProviderImpl over the stored Context.
         */
        private TicketIntentProviderImpl ticketIntentProviderImpl() {
            return new TicketIntentProviderImpl(this.context);
        }

        /**
         * Also not cached; for example, two getShowTicketUseCase calls give two use cases, each
         * with its own intent provider.
         */
        private ShowTicketUseCaseImpl showTicketUseCaseImpl() {
            return new ShowTicketUseCaseImpl(ticketIntentProviderImpl());
        }

        /**
         * Order matters: every create call takes provider fields or locals assigned on earlier
         * lines, so reordering would pass null providers. Each consumer gets its own
         * DispatchersModule_Companion_CoroutineContextFactory.create() result for its coroutine
         * context.
         */
        private void initialize(TicketUseCases ticketUseCasesParam, Context contextParam, TimeProvider timeProviderParam, ZoneId zoneIdParam, GetSecuredTicketUseCase getSecuredTicketUseCaseParam) {
            this.getTicketActionUseCaseProvider = new GetTicketActionUseCaseProvider(ticketUseCasesParam);
            this.getGetTicketUseCaseProvider = new GetGetTicketUseCaseProvider(ticketUseCasesParam);
            this.entitlementCodeBitmapGeneratorProvider = EntitlementCodeBitmapGenerator_Factory.create(DispatchersModule_Companion_CoroutineContextFactory.create());
            this.bitmapHelperProvider = BitmapHelper_Factory.create(DispatchersModule_Companion_CoroutineContextFactory.create());
            // InstanceFactory wraps the caller-supplied objects, so each get() returns the same
            // TimeProvider and GetSecuredTicketUseCase instance to both presenters.
            this.timeProviderProvider = InstanceFactory.create(timeProviderParam);
            this.getSecuredTicketUseCaseProvider = InstanceFactory.create(getSecuredTicketUseCaseParam);
            NativeTicketPresenter_Factory nativeTicketPresenterFactoryProvider = NativeTicketPresenter_Factory.create(this.entitlementCodeBitmapGeneratorProvider, this.bitmapHelperProvider, this.timeProviderProvider, this.getSecuredTicketUseCaseProvider, DispatchersModule_Companion_CoroutineContextFactory.create());
            this.nativeTicketPresenterProvider = nativeTicketPresenterFactoryProvider;
            Provider<ZoneId> zoneIdProviderParam = InstanceFactory.create(zoneIdParam);
            this.zoneIdProvider = zoneIdProviderParam;
            // The web presenter shares the time and secured-ticket providers with the native one
            // and adds the server ZoneId and the entitlement code generator, but not BitmapHelper.
            this.webTicketPresenterProvider = WebTicketPresenter_Factory.create(this.timeProviderProvider, zoneIdProviderParam, this.getSecuredTicketUseCaseProvider, this.entitlementCodeBitmapGeneratorProvider);
            TicketViewModel_Factory ticketViewModelFactoryProvider = TicketViewModel_Factory.create(this.getTicketActionUseCaseProvider, this.getGetTicketUseCaseProvider, nativeTicketPresenterFactoryProvider, this.webTicketPresenterProvider, DispatchersModule_Companion_CoroutineContextFactory.create());
            this.ticketViewModelProvider = ticketViewModelFactoryProvider;
            // The wrapped TicketViewModel.Factory is what the map below stores as the
            // SavedStateViewModelFactory for TicketViewModel.
            this.ticketViewModelFactoryProvider = TicketViewModel_Factory_Impl.createFactoryProvider(ticketViewModelFactoryProvider);
            // MapFactory, unlike the MapProviderFactory used for plain view models, resolves each
            // entry's provider on get(), so the map's value is the factory itself rather than a
            // provider of it; the raw Provider cast fits the TicketViewModel.Factory provider into
            // the SavedStateViewModelFactory value slot.
            Provider<Map<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>> providerBuild = MapFactory.<Class<? extends ViewModel>, SavedStateViewModelFactory<?>>builder(1).put(TicketViewModel.class, (Provider) this.ticketViewModelFactoryProvider).build();
            this.mapOfClassOfAndSavedStateViewModelFactoryOfProvider = providerBuild;
            // The arguments are reversed compared with the plain view-model case: the first map is
            // empty because this component binds no plain view-model providers, and the second
            // carries the saved-state factories.
            ViewModelFactory_Factory viewModelFactoryFactoryProvider = ViewModelFactory_Factory.create(MapFactory.emptyMapProvider(), providerBuild);
            this.viewModelFactoryProvider = viewModelFactoryFactoryProvider;
            this.viewModelFactoryFactoryProvider = ViewModelFactory_Factory_Impl.createFactoryProvider(viewModelFactoryFactoryProvider);
        }

        @Override // de.rendavia.mobility.ticket.ui.TicketRenderingComponent
        public ShowTicketUseCase getShowTicketUseCase() {
            return showTicketUseCaseImpl();
        }

        @Override // de.rendavia.mobility.ticket.ui.TicketRenderingComponent
        public TicketIntentProvider getTicketIntentProvider() {
            return ticketIntentProviderImpl();
        }

        @Override // de.rendavia.mobility.ticket.ui.TicketRenderingComponent
        public void inject$ticket_ui_release(TicketActivity ticketActivity) {
            injectTicketActivity(ticketActivity);
        }

        /**
         * Each injection receives the component's single TimeProvider and, through the
         * InstanceFactory in viewModelFactoryFactoryProvider, the same ViewModelFactory.Factory
         * adapter, so repeated activity injections share both.
         */
        private TicketActivity injectTicketActivity(TicketActivity ticketActivity) {
            TicketActivity_MembersInjector.injectTimeProvider(ticketActivity, this.timeProvider);
            TicketActivity_MembersInjector.injectViewModelFactory(ticketActivity, this.viewModelFactoryFactoryProvider.get());
            return ticketActivity;
        }
    }

    private static final class Factory implements TicketRenderingComponent.Factory {
        @Override // de.rendavia.mobility.ticket.ui.TicketRenderingComponent.Factory
        public TicketRenderingComponent create(Context context, TimeProvider timeProvider, ZoneId serverZoneId, TicketUseCases ticketUseCases, GetSecuredTicketUseCase getSecuredTicketUseCase) {
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(timeProvider);
            Preconditions.checkNotNull(serverZoneId);
            Preconditions.checkNotNull(ticketUseCases);
            Preconditions.checkNotNull(getSecuredTicketUseCase);
            return new TicketRenderingComponentImpl(ticketUseCases, context, timeProvider, serverZoneId, getSecuredTicketUseCase);
        }
    }
}
