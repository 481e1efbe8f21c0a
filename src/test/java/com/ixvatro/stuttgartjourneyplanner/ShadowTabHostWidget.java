package com.ixvatro.stuttgartjourneyplanner;

import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost shadow finds the tab widget only through an Activity context's content view, so a
 * fragment's TabHost, inflated before it is attached, has none, and it never puts a tab's content into the
 * host. As on a device, the widget is the host's own child android:id/tabs, and the current tab's content
 * stands in its android:id/tabcontent (the other tabs' content is gone). A TabActivity's host is the one of
 * its layout (Robolectric's shadow hands out a TabHost of its own that no screen shows).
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

    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        super.setCurrentTab(index);
        ViewGroup content = host.findViewById(android.R.id.tabcontent);
        View current;
        try {
            current = getCurrentView();
        } catch (IndexOutOfBoundsException noTabYet) {
            return;
        }
        if (content == null || current == null || (current.getParent() != null && current.getParent() != content)) return;
        for (int i = 0; i < content.getChildCount(); i++) content.getChildAt(i).setVisibility(View.GONE);
        if (current.getParent() == null) content.addView(current, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        current.setVisibility(View.VISIBLE);
    }

    /** A TabActivity's host is the one of its layout, as on a device. */
    @Implements(TabActivity.class)
    public static class Activity extends ShadowTabActivity {
        @RealObject
        private TabActivity activity;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            TabHost own = activity.findViewById(android.R.id.tabhost);
            return own != null ? own : super.getTabHost();
        }
    }
}
