/*
 * Builds MessageViewModel for Dagger from providers of its repository and NetworkTimeUtils. get
 * asks both providers on each call and passes the results to newInstance, which constructs a new
 * view model. create only wraps the two providers in a factory. The argument order, repository
 * first and then time utilities, is the same in get, create and newInstance.
 */
package de.rendavia.mticket.messages;

import dagger.internal.Factory;

import de.rendavia.mticket.common.NetworkTimeUtils;

import javax.inject.Provider;

/**
 * Dagger factory of MessageViewModel, written as dagger-compiler writes it.
 */
public final class MessageViewModel_Factory implements Factory<MessageViewModel> {
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  public MessageViewModel_Factory(Provider<MessageRepository> messageRepositoryProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
  }

  @Override
  public MessageViewModel get() {
    // The providers are queried here rather than in the constructor, so no dependency is requested
    // until a view model is.
    return newInstance(messageRepositoryProvider.get(), networkTimeUtilsProvider.get());
  }

  public static MessageViewModel_Factory create(Provider<MessageRepository> messageRepositoryProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    return new MessageViewModel_Factory(messageRepositoryProvider, networkTimeUtilsProvider);
  }

  public static MessageViewModel newInstance(MessageRepository messageRepository, NetworkTimeUtils networkTimeUtils) {
    return new MessageViewModel(messageRepository, networkTimeUtils);
  }
}
