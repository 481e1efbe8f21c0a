package com.ixvatro.common.ui.views.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The departures widget's update service: the first start shows the hint and remembers that it
 * did, and the service binds for the job scheduler that delivers the queued updates.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesWidgetTest {
    private Context context;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        AppConfig.init(new AppConfig() {});
    }

    @Test
    public void firstStartShowsTheHintOnceAndBindsForTheJobScheduler() {
        SharedPreferences prefs = context.getSharedPreferences("DeparturesWidgetPreferences", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("KeyStartCounter"));

        DeparturesWidget.UpdateService service = Robolectric.buildService(DeparturesWidget.UpdateService.class).create().get();

        assertTrue(prefs.getBoolean("KeyStartCounter", false));
        assertNotNull(service.onBind(new Intent(context, DeparturesWidget.UpdateService.class)));
    }
}
