/*
 * Supplies the shop's time zone for injection without dependencies: get() and the static zoneId()
 * both call the module's zoneId() and reject null.
 */
package de.rendavia.mticket.ticket;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.time.ZoneId;
import javax.inject.Provider;

/**
 * Dagger factory of MobilityTicketModule.zoneId, written as dagger-compiler writes it.
 */
public final class MobilityTicketModule_Companion_ZoneIdFactory implements Factory<ZoneId> {

  public MobilityTicketModule_Companion_ZoneIdFactory() {
  }

  @Override
  public ZoneId get() {
    // Calls the module each time, so a later get() reflects whichever backend is active then.
    return zoneId();
  }

  public static MobilityTicketModule_Companion_ZoneIdFactory create() {
    return new MobilityTicketModule_Companion_ZoneIdFactory();
  }

  public static ZoneId zoneId() {
    return Preconditions.checkNotNullFromProvides(MobilityTicketModule.Companion.zoneId());
  }
}
