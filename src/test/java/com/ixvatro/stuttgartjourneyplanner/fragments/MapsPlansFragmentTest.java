package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.common.util.config.RemoteNetworkplanManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Maps and plans from the drawer: the network plans of the app's remote configuration (its stand-in
 * stubs/config) are listed, and a plan opens in the device's PDF viewer, or says that there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsPlansFragmentTest {
    private ShellDriver app;
    private Process config;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        config = EfaStub.start("stubs/config/ConfigServer.java", port);
        // the configuration the start asks for, from the stand-in
        AppConfig.getInstance().loadRemoteConfig("http://127.0.0.1:" + port + "/apps/mobil_config.xml");
    }

    @After
    public void stop() {
        app.stop();
        config.destroy();
    }

    @Test
    public void plansOfTheConfigurationOpenInThePdfViewer() throws Exception {
        RemoteNetworkplanManager stored = new RemoteNetworkplanManager(app.activity);
        ShellDriver.await(() -> !stored.loadStoredNetworkPlans().isEmpty());
        app.drawer(6);
        LinearLayout plans = app.activity.findViewById(R.id.netplan_container_layout);
        assertEquals(1, plans.getChildCount());
        assertEquals("Liniennetz", ((TextView) plans.getChildAt(0).findViewById(R.id.netplan_item_title)).getText().toString());

        // no PDF viewer on the device
        plans.getChildAt(0).performClick();
        ShellDriver.await(() -> app.activity.currentFragment instanceof MapsPlansFragment && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.activity.getString(R.string.network_plan_cannot_find_pdf_viewer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.pdfviewer";
        viewer.activityInfo.name = "org.example.pdfviewer.View";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
        LinearLayout shown = app.activity.findViewById(R.id.netplan_container_layout);
        shown.getChildAt(0).performClick();
        ShellDriver.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        assertEquals("com.ixvatro.VVSMobil.pdf.provider", opened.getData().getAuthority());
        assertTrue(app.activity.currentFragment instanceof MapsPlansFragment);
    }

    @Test
    public void pdfThatCannotBeDownloadedLeavesNoPlanErrorBehind() throws Exception {
        // a page's PDF link whose server does not answer
        Bundle arguments = new Bundle();
        arguments.putString("Url", "http://127.0.0.1:" + EfaStub.freePort() + "/fahrplan.pdf");
        openInPdfViewer(arguments);

        // the network plans have no failed plan to report
        app.drawer(6);
        ShellDriver.idle();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(latest == null || !app.activity.getString(R.string.network_plan_cannot_find_file)
                .equals(String.valueOf(shadowOf(latest).getMessage())));
    }

    @Test
    public void planOnDemandThatFailsToDownloadIsNotKeptAsAnEmptyFile() throws Exception {
        NetworkPlan plan = new NetworkPlan();
        plan.key = "nachtnetz";
        plan.downloadType = NetworkPlan.DOWNLOAD_TYPE_ON_DEMAND;
        plan.downloadUrl = "http://127.0.0.1:" + EfaStub.freePort() + "/plans/nachtnetz.pdf";
        Bundle arguments = new Bundle();
        arguments.putSerializable("NetPlan", plan);
        openInPdfViewer(arguments);

        // no file is left that a later tap would hand to the viewer instead of downloading the plan
        assertFalse(new File(app.activity.getFilesDir(), "nachtnetz.pdf").exists());
    }

    @Test
    public void planDownloadThatFailsGoesBackOnTheMainThread() throws Exception {
        // a plan server that does not have the plan
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NetworkPlan plan = new NetworkPlan();
            plan.key = "nachtnetz";
            plan.downloadType = NetworkPlan.DOWNLOAD_TYPE_ON_DEMAND;
            plan.downloadUrl = "http://127.0.0.1:" + server.getLocalPort() + "/plans/nachtnetz.pdf";
            Bundle arguments = new Bundle();
            arguments.putSerializable("NetPlan", plan);
            addPdfViewer();
            PdfViewerFragment pdf = new PdfViewerFragment();
            pdf.setArguments(arguments);
            app.activity.addFragment(pdf);
            ShellDriver.idle();
            try (Socket request = server.accept()) {
                request.getInputStream().read(new byte[4096]);
                request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }

            // the download's thread leaves the screens alone: nothing changes while the main thread does not run
            for (int i = 0; i < 40 && app.activity.currentFragment == pdf; i++) {
                Thread.sleep(50);
            }
            assertTrue(app.activity.currentFragment == pdf);
            ShellDriver.await(() -> app.activity.currentFragment != pdf);
            assertFalse(app.activity.currentFragment instanceof PdfViewerFragment);

            // the network plans say that the plan could not be loaded
            app.drawer(6);
            ShellDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(app.activity.getString(R.string.network_plan_cannot_find_file),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    /** With a PDF viewer on the device, opens the PDF viewer screen with the arguments and waits until it has gone back. */
    private void openInPdfViewer(Bundle arguments) throws InterruptedException {
        addPdfViewer();
        PdfViewerFragment pdf = new PdfViewerFragment();
        pdf.setArguments(arguments);
        app.activity.addFragment(pdf);
        ShellDriver.await(() -> !(app.activity.currentFragment instanceof PdfViewerFragment));
        assertFalse(app.activity.currentFragment instanceof PdfViewerFragment);
    }

    /** Puts a PDF viewer on the device. */
    private void addPdfViewer() {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.pdfviewer";
        viewer.activityInfo.name = "org.example.pdfviewer.View";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
    }
}
