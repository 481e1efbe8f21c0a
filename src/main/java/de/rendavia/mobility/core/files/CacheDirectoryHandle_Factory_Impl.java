/*
 * Adapts a CacheDirectoryHandle_Factory to the CacheDirectoryHandle.Factory interface:
 * create(File) forwards the file to the delegate's get, which builds each handle.
 */
package de.rendavia.mobility.core.files;

import dagger.internal.InstanceFactory;

import java.io.File;

import javax.inject.Provider;

public final class CacheDirectoryHandle_Factory_Impl implements CacheDirectoryHandle.Factory {
    private final CacheDirectoryHandle_Factory delegateFactory;

    CacheDirectoryHandle_Factory_Impl(CacheDirectoryHandle_Factory delegateFactory) {
        this.delegateFactory = delegateFactory;
    }

    @Override // de.rendavia.mobility.core.files.CacheDirectoryHandle.Factory
    public CacheDirectoryHandle create(File file) {
        return this.delegateFactory.get(file);
    }

    /**
     * Both static builders wrap one new adapter in an InstanceFactory, whose get() returns that
     * same adapter every time; they differ only in the declared Provider type they return.
     */
    public static Provider<CacheDirectoryHandle.Factory> create(CacheDirectoryHandle_Factory delegateFactory) {
        return InstanceFactory.create(new CacheDirectoryHandle_Factory_Impl(delegateFactory));
    }

    public static dagger.internal.Provider<CacheDirectoryHandle.Factory> createFactoryProvider(CacheDirectoryHandle_Factory delegateFactory) {
        return InstanceFactory.create(new CacheDirectoryHandle_Factory_Impl(delegateFactory));
    }
}
