/*
 * Supplies Dagger with the WorkManager from the module companion's workManager method. get() takes
 * a Context from the provider and passes it to the static workManager. That method calls the
 * companion and runs the result through checkNotNullFromProvides, so a null from the @Provides
 * method fails at injection instead of being handed on.
 */
package de.rendavia.mticket.buyticket.dashboard;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import androidx.work.WorkManager;
import javax.inject.Provider;

/**
 * Dagger factory of DashboardViewModelModule.workManager, written as dagger-compiler writes it.
 */
public final class DashboardViewModelModule_Companion_WorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  public DashboardViewModelModule_Companion_WorkManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManager get() {
    return workManager(contextProvider.get());
  }

  public static DashboardViewModelModule_Companion_WorkManagerFactory create(Provider<Context> contextProvider) {
    return new DashboardViewModelModule_Companion_WorkManagerFactory(contextProvider);
  }

  public static WorkManager workManager(Context context) {
    return Preconditions.checkNotNullFromProvides(DashboardViewModelModule.Companion.workManager(context));
  }
}
