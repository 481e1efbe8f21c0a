package org.osmdroid.util;

import android.content.Context;

import org.osmdroid.ResourceProxy;

/**
 * Stand-in for the map fork of osmdroid (served by no registry): the resource proxy a map view is
 * created with.
 */
public class ResourceProxyImpl implements ResourceProxy {

    private final Context context;

    public ResourceProxyImpl(Context context) {
        this.context = context;
    }
}
