/*
 * Implements FavoriteManager.Factory by forwarding each create(Context) call to a
 * FavoriteManager_Factory, so the Context is supplied at call time while the delegate provides
 * everything else. Both static methods wrap one new instance in an InstanceFactory, typed as
 * either a javax.inject or a Dagger Provider.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FavoriteManager_Factory_Impl implements FavoriteManager.Factory {
  private final FavoriteManager_Factory delegateFactory;

  FavoriteManager_Factory_Impl(FavoriteManager_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public FavoriteManager create(Context context) {
    return delegateFactory.get(context);
  }

  public static Provider<FavoriteManager.Factory> create(FavoriteManager_Factory delegateFactory) {
    return InstanceFactory.create(new FavoriteManager_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<FavoriteManager.Factory> createFactoryProvider(
      FavoriteManager_Factory delegateFactory) {
    return InstanceFactory.create(new FavoriteManager_Factory_Impl(delegateFactory));
  }
}
