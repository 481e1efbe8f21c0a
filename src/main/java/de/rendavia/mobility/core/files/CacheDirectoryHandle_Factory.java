/*
 * Builds CacheDirectoryHandle instances from a directory the caller picks and the I/O
 * CoroutineContext held in the injected provider. The directory is passed in at each get call, so
 * this class does not implement Factory.
 */
package de.rendavia.mobility.core.files;

import java.io.File;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

public final class CacheDirectoryHandle_Factory {
  private final Provider<CoroutineContext> ioContextProvider;

  public CacheDirectoryHandle_Factory(Provider<CoroutineContext> ioContextProvider) {
    this.ioContextProvider = ioContextProvider;
  }

  public CacheDirectoryHandle get(File directory) {
    // The provider is read again on every call, so each handle gets whatever context the provider
    // returns at that moment.
    return newInstance(directory, ioContextProvider.get());
  }

  public static CacheDirectoryHandle_Factory create(Provider<CoroutineContext> ioContextProvider) {
    return new CacheDirectoryHandle_Factory(ioContextProvider);
  }

  public static CacheDirectoryHandle newInstance(File directory, CoroutineContext ioContext) {
    return new CacheDirectoryHandle(directory, ioContext);
  }
}
