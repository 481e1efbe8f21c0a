/*
 * Adapts a ViewModelFactory_Factory to the ViewModelFactory.Factory interface, so a caller
 * supplies only the SavedStateRegistryOwner and Bundle and the delegate's get builds the
 * ViewModelFactory from them.
 */
package de.rendavia.mobility.core.ui;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistryOwner;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ViewModelFactory_Factory_Impl implements ViewModelFactory.Factory {
    private final ViewModelFactory_Factory delegateFactory;

    ViewModelFactory_Factory_Impl(ViewModelFactory_Factory delegateFactory) {
        this.delegateFactory = delegateFactory;
    }

    @Override // de.rendavia.mobility.core.ui.ViewModelFactory.Factory
    public ViewModelFactory create(SavedStateRegistryOwner savedStateRegistryOwner, Bundle bundle) {
        return this.delegateFactory.get(savedStateRegistryOwner, bundle);
    }

    public static Provider<ViewModelFactory.Factory> create(ViewModelFactory_Factory delegateFactory) {
        return InstanceFactory.create(new ViewModelFactory_Factory_Impl(delegateFactory));
    }

    /**
     * Returns the same kind of InstanceFactory as the static create above, but typed as
     * dagger.internal.Provider; both component classes in this document use this form.
     */
    public static dagger.internal.Provider<ViewModelFactory.Factory> createFactoryProvider(ViewModelFactory_Factory delegateFactory) {
        return InstanceFactory.create(new ViewModelFactory_Factory_Impl(delegateFactory));
    }
}
