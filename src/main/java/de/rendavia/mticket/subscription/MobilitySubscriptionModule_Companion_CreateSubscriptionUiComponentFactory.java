/*
 * Lets Dagger create the subscription UI component on demand. The factory keeps providers for the
 * context and the subscription use cases, resolves both on every get(), and hands them to the
 * module's companion provider, whose result must not be null.
 */
package de.rendavia.mticket.subscription;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import de.rendavia.mobility.subscription.ui.SubscriptionUiComponent;
import javax.inject.Provider;

/**
 * Dagger factory of MobilitySubscriptionModule.createSubscriptionUiComponent, written as dagger-compiler writes it.
 */
public final class MobilitySubscriptionModule_Companion_CreateSubscriptionUiComponentFactory implements Factory<SubscriptionUiComponent> {
  private final Provider<Context> contextProvider;
  private final Provider<MobileShopSubscriptionUseCases> useCasesProvider;

  public MobilitySubscriptionModule_Companion_CreateSubscriptionUiComponentFactory(Provider<Context> contextProvider, Provider<MobileShopSubscriptionUseCases> useCasesProvider) {
    this.contextProvider = contextProvider;
    this.useCasesProvider = useCasesProvider;
  }

  @Override
  public SubscriptionUiComponent get() {
    // Each call resolves both providers anew and caches nothing, so any sharing of instances comes
    // from the providers themselves.
    return createSubscriptionUiComponent(contextProvider.get(), useCasesProvider.get());
  }

  public static MobilitySubscriptionModule_Companion_CreateSubscriptionUiComponentFactory create(Provider<Context> contextProvider, Provider<MobileShopSubscriptionUseCases> useCasesProvider) {
    return new MobilitySubscriptionModule_Companion_CreateSubscriptionUiComponentFactory(contextProvider, useCasesProvider);
  }

  public static SubscriptionUiComponent createSubscriptionUiComponent(Context context, MobileShopSubscriptionUseCases useCases) {
    // checkNotNullFromProvides throws when the module returns null, so no injection site receives
    // a null component.
    return Preconditions.checkNotNullFromProvides(MobilitySubscriptionModule.Companion.createSubscriptionUiComponent(context, useCases));
  }
}
