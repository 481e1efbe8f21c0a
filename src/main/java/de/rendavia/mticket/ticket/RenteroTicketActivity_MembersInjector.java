/*
 * Injects the network time helper into a RenteroTicketActivity. injectMembers() resolves the
 * provider and writes the result into the activity's networkTimeUtils field, which therefore
 * cannot be private.
 */
package de.rendavia.mticket.ticket;

import dagger.MembersInjector;

import de.rendavia.mticket.common.NetworkTimeUtils;

import javax.inject.Provider;

public final class RenteroTicketActivity_MembersInjector implements MembersInjector<RenteroTicketActivity> {
  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  public RenteroTicketActivity_MembersInjector(Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
  }

  public static MembersInjector<RenteroTicketActivity> create(Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    return new RenteroTicketActivity_MembersInjector(networkTimeUtilsProvider);
  }

  @Override
  public void injectMembers(RenteroTicketActivity instance) {
    injectNetworkTimeUtils(instance, networkTimeUtilsProvider.get());
  }

  /**
   * Static so a caller holding an already resolved helper can set the field directly, without an
   * injector instance.
   */
  public static void injectNetworkTimeUtils(RenteroTicketActivity instance, NetworkTimeUtils networkTimeUtils) {
    instance.networkTimeUtils = networkTimeUtils;
  }
}
