/*
 * Builds MessageRepositoryImpl for Dagger from a provider of its DAO. get asks the provider for a
 * DAO on each call and constructs a new repository through newInstance. create only wraps the
 * provider in a factory.
 */
package de.rendavia.mticket.messages;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of MessageRepositoryImpl, written as dagger-compiler writes it.
 */
public final class MessageRepositoryImpl_Factory implements Factory<MessageRepositoryImpl> {
  private final Provider<MessageDao> messageDaoProvider;

  public MessageRepositoryImpl_Factory(Provider<MessageDao> messageDaoProvider) {
    this.messageDaoProvider = messageDaoProvider;
  }

  @Override
  public MessageRepositoryImpl get() {
    // Each call constructs a new repository instance.
    return newInstance(messageDaoProvider.get());
  }

  public static MessageRepositoryImpl_Factory create(Provider<MessageDao> messageDaoProvider) {
    return new MessageRepositoryImpl_Factory(messageDaoProvider);
  }

  public static MessageRepositoryImpl newInstance(MessageDao messageDao) {
    return new MessageRepositoryImpl(messageDao);
  }
}
