/*
 * Builds the subscription UI's dependency graph and injects its two fragments. Factory null-checks
 * the inputs and constructs SubscriptionUiComponentImpl, whose initialize wires the graph once:
 * the use-case bridges feed SubscriptionViewModel_Factory, which goes into a map of view-model
 * providers, which then goes into ViewModelFactory_Factory, which is wrapped as a
 * ViewModelFactory.Factory shared by both fragment injections.
 */
package de.rendavia.mobility.subscription.ui;

import android.content.Context;

import dagger.internal.MapFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.rendavia.mobility.core.ui.ViewModelFactory;
import de.rendavia.mobility.core.ui.ViewModelFactory_Factory;
import de.rendavia.mobility.core.ui.ViewModelFactory_Factory_Impl;
import de.rendavia.mobility.subscription.api.CancelSubscriptionUseCase;
import de.rendavia.mobility.subscription.api.GetSubscriptionsUseCase;
import de.rendavia.mobility.subscription.api.SubscriptionUseCases;

public final class DaggerSubscriptionUiComponent {
    private DaggerSubscriptionUiComponent() {
    }

    /**
     * Entry point; each call returns a new stateless Factory, and each create on it builds a
     * separate component graph.
     */
    public static SubscriptionUiComponent.Factory factory() {
        return new Factory();
    }

    /**
     * Bridges SubscriptionUseCases into the graph: every get() asks the use-case holder again, and
     * a null result raises a NullPointerException from Dagger's Preconditions instead of flowing
     * into the view model.
     */
    private static final class GetGetSubscriptionsUseCaseProvider implements Provider<GetSubscriptionsUseCase> {
        private final SubscriptionUseCases subscriptionUseCases;

        GetGetSubscriptionsUseCaseProvider(SubscriptionUseCases subscriptionUseCases) {
            this.subscriptionUseCases = subscriptionUseCases;
        }

        @Override // javax.inject.Provider
        public GetSubscriptionsUseCase get() {
            return Preconditions.checkNotNullFromComponent(this.subscriptionUseCases.getGetSubscriptionsUseCase());
        }
    }

    /**
     * Same bridge as above for the cancel use case, with the same lookup and null check on each
     * get().
     */
    private static final class GetCancelSubscriptionUseCaseProvider implements Provider<CancelSubscriptionUseCase> {
        private final SubscriptionUseCases subscriptionUseCases;

        GetCancelSubscriptionUseCaseProvider(SubscriptionUseCases subscriptionUseCases) {
            this.subscriptionUseCases = subscriptionUseCases;
        }

        @Override // javax.inject.Provider
        public CancelSubscriptionUseCase get() {
            return Preconditions.checkNotNullFromComponent(this.subscriptionUseCases.getCancelSubscriptionUseCase());
        }
    }

    private static final class SubscriptionUiComponentImpl extends SubscriptionUiComponent {
        private Provider<ViewModelFactory.Factory> factoryProvider;
        private Provider<CancelSubscriptionUseCase> getCancelSubscriptionUseCaseProvider;
        private Provider<GetSubscriptionsUseCase> getGetSubscriptionsUseCaseProvider;
        private Provider mapOfClassOfAndProviderOfViewModelProvider;
        private Provider<SubscriptionViewModel> subscriptionViewModelProvider;
        private final SubscriptionUiComponentImpl subscriptionUiComponentImpl = this;
        private ViewModelFactory_Factory viewModelFactoryProvider;

        private SubscriptionUiComponentImpl(SubscriptionUseCases subscriptionUseCasesParam, Context contextParam) {
            initialize(subscriptionUseCasesParam, contextParam);
        }

        /**
         * Order matters: each factory receives provider fields assigned on earlier lines, so
         * moving a line up would pass null providers into the create calls. This runs once from
         * the constructor, so every field is set before any inject call.
         */
        private void initialize(SubscriptionUseCases subscriptionUseCasesParam, Context contextParam) {
            this.getGetSubscriptionsUseCaseProvider = new GetGetSubscriptionsUseCaseProvider(subscriptionUseCasesParam);
            GetCancelSubscriptionUseCaseProvider getCancelSubscriptionUseCaseProvider = new GetCancelSubscriptionUseCaseProvider(subscriptionUseCasesParam);
            this.getCancelSubscriptionUseCaseProvider = getCancelSubscriptionUseCaseProvider;
            SubscriptionViewModel_Factory subscriptionViewModelProviderParam = SubscriptionViewModel_Factory.create(this.getGetSubscriptionsUseCaseProvider, getCancelSubscriptionUseCaseProvider);
            this.subscriptionViewModelProvider = subscriptionViewModelProviderParam;
            // Builds a one-entry map, sized by builder(1), from SubscriptionViewModel.class to its
            // provider, so the map holds providers rather than ready view models; the raw Provider
            // cast fits the typed provider into the builder's generic value slot.
            this.mapOfClassOfAndProviderOfViewModelProvider = MapProviderFactory.builder(1).put(SubscriptionViewModel.class, (Provider) subscriptionViewModelProviderParam).build();
            // The first argument carries the plain view-model providers and the second is an empty
            // map, since no saved-state view-model factories are bound in this component.
            ViewModelFactory_Factory viewModelFactoryFactoryProvider = ViewModelFactory_Factory.create(this.mapOfClassOfAndProviderOfViewModelProvider, MapFactory.emptyMapProvider());
            this.viewModelFactoryProvider = viewModelFactoryFactoryProvider;
            this.factoryProvider = ViewModelFactory_Factory_Impl.createFactoryProvider(viewModelFactoryFactoryProvider);
        }

        @Override // de.rendavia.mobility.subscription.ui.SubscriptionUiComponent
        public int getSubscriptionNavGraphId() {
            return SubscriptionModule.Companion.subscriptionNavGraphId();
        }

        @Override // de.rendavia.mobility.subscription.ui.SubscriptionUiComponent
        public void inject$subscription_ui_release(SubscriptionListFragment fragment) {
            injectSubscriptionListFragment(fragment);
        }

        @Override // de.rendavia.mobility.subscription.ui.SubscriptionUiComponent
        public void inject$subscription_ui_release(SubscriptionDetailFragment fragment) {
            injectSubscriptionDetailFragment(fragment);
        }

        /**
         * Each call to factoryProvider.get() returns the adapter built once in initialize, not a
         * new one.
         */
        private SubscriptionListFragment injectSubscriptionListFragment(SubscriptionListFragment instance) {
            SubscriptionListFragment_MembersInjector.injectViewModelFactoryFactory(instance, this.factoryProvider.get());
            return instance;
        }

        private SubscriptionDetailFragment injectSubscriptionDetailFragment(SubscriptionDetailFragment instance) {
            SubscriptionDetailFragment_MembersInjector.injectViewModelFactoryFactory(instance, this.factoryProvider.get());
            return instance;
        }
    }

    private static final class Factory implements SubscriptionUiComponent.Factory {
        @Override // de.rendavia.mobility.subscription.ui.SubscriptionUiComponent.Factory
        public SubscriptionUiComponent create(Context context, SubscriptionUseCases subscriptionUseCases) {
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(subscriptionUseCases);
            return new SubscriptionUiComponentImpl(subscriptionUseCases, context);
        }
    }
}
