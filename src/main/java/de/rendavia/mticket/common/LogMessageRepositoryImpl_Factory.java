/*
 * Builds LogMessageRepositoryImpl for Dagger from a Provider of the LogMessageDao. get() reads the
 * Provider and calls newInstance, which calls the constructor, so each get() yields a new
 * repository with its own Gson. create builds the factory, and newInstance lets a caller pass a
 * DAO directly.
 */
package de.rendavia.mticket.common;

import dagger.internal.Factory;

import de.rendavia.mticket.peer.LogMessageDao;

import javax.inject.Provider;

/**
 * Dagger factory of LogMessageRepositoryImpl, written as dagger-compiler writes it.
 */
public final class LogMessageRepositoryImpl_Factory implements Factory<LogMessageRepositoryImpl> {
  private final Provider<LogMessageDao> logMessageDaoProvider;

  public LogMessageRepositoryImpl_Factory(Provider<LogMessageDao> logMessageDaoProvider) {
    this.logMessageDaoProvider = logMessageDaoProvider;
  }

  @Override
  public LogMessageRepositoryImpl get() {
    return newInstance(logMessageDaoProvider.get());
  }

  public static LogMessageRepositoryImpl_Factory create(Provider<LogMessageDao> logMessageDaoProvider) {
    return new LogMessageRepositoryImpl_Factory(logMessageDaoProvider);
  }

  public static LogMessageRepositoryImpl newInstance(LogMessageDao logMessageDao) {
    return new LogMessageRepositoryImpl(logMessageDao);
  }
}
