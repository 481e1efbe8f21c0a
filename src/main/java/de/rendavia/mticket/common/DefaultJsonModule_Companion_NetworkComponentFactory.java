/*
 * Hands Dagger the Json of DefaultJsonModule. Both get() and the static networkComponent() return
 * what the module's companion provides, the shared DefaultJson, so every request receives the same
 * object.
 */
package de.rendavia.mticket.common;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import kotlinx.serialization.json.Json;
import javax.inject.Provider;

/**
 * Dagger factory of DefaultJsonModule.networkComponent, written as dagger-compiler writes it.
 */
public final class DefaultJsonModule_Companion_NetworkComponentFactory implements Factory<Json> {

  public DefaultJsonModule_Companion_NetworkComponentFactory() {
  }

  @Override
  public Json get() {
    return networkComponent();
  }

  public static DefaultJsonModule_Companion_NetworkComponentFactory create() {
    return new DefaultJsonModule_Companion_NetworkComponentFactory();
  }

  public static Json networkComponent() {
    // checkNotNullFromProvides throws if the @Provides method returns null, so null is never
    // passed on to an injected class.
    return Preconditions.checkNotNullFromProvides(DefaultJsonModule.Companion.networkComponent());
  }
}
