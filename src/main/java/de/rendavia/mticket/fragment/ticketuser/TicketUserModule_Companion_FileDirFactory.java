package de.rendavia.mticket.fragment.ticketuser;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import java.io.File;
import javax.inject.Provider;

/**
 * Dagger factory of TicketUserModule.fileDir, written as dagger-compiler writes it.
 */
public final class TicketUserModule_Companion_FileDirFactory implements Factory<File> {
  private final Provider<Context> contextProvider;

  public TicketUserModule_Companion_FileDirFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public File get() {
    return fileDir(contextProvider.get());
  }

  public static TicketUserModule_Companion_FileDirFactory create(Provider<Context> contextProvider) {
    return new TicketUserModule_Companion_FileDirFactory(contextProvider);
  }

  public static File fileDir(Context context) {
    return Preconditions.checkNotNullFromProvides(TicketUserModule.Companion.fileDir(context));
  }
}
