package com.ixvatro.stuttgartjourneyplanner;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost shadow finds the tab widget only through an Activity context's content view, so a
 * fragment's TabHost, inflated before it is attached, has none. As on a device, the widget is the host's own
 * child android:id/tabs.
 */
@Implements(TabHost.class)
public class ShadowTabHostWidget extends ShadowTabHost {
    @RealObject
    private TabHost host;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        return host.findViewById(android.R.id.tabs);
    }
}
