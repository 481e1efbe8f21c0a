/*
 * Checks how RemoteNetworkplanManager reconciles the stored network plans with a list from the
 * remote configuration, served by the config server running in its own process. The first test
 * fetches that list through RemoteConfigRequest, passes its plans to updateNetworkPlans, then
 * passes an empty list. The second test downloads a plan on demand first and checks that a
 * following update still saves the list. Downloads and removals finish in the background, so
 * storedAfterUpdate polls the stored list while draining the main looper, and both tests end with
 * no plans stored.
 */
package com.ixvatro.common.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The network plans of the remote configuration (the configuration server stand-in, stubs/config)
 * are kept on the device: a new plan is downloaded with its thumbnail and stored for the plans
 * screen; a plan that the configuration no longer lists loses its files.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteNetworkplanManagerTest {

    /**
     * Starts an update, then rereads the stored plans every 100 ms, up to 100 times, until their
     * count equals expected. The main looper is idled between reads so work posted there can run.
     * If the count never matches, the last list read is returned and the caller's asserts fail.
     */
    private static List<NetworkPlan> storedAfterUpdate(RemoteNetworkplanManager plans, ArrayList<NetworkPlan> remote, int expected) throws InterruptedException {
        plans.updateNetworkPlans(remote);
        List<NetworkPlan> stored = plans.loadStoredNetworkPlans();
        for (int i = 0; i < 100 && stored.size() != expected; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            stored = plans.loadStoredNetworkPlans();
        }
        return stored;
    }

    @Test
    public void newPlanIsDownloadedAndAPlanNoLongerListedIsRemoved() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        AppConfig.init(new AppConfig() {});
        int port = EfaStub.freePort();
        Process server = EfaStub.start("stubs/config/ConfigServer.java", port);
        try {
            RemoteConfigRequest request = new RemoteConfigRequest("http://127.0.0.1:" + port + "/apps/mobil_config.xml", null);
            request.start();
            // Waits until a remote config exists and contains its regiorad entry, before its plans
            // are used.
            for (int i = 0; i < 100 && (request.getRemoteConfig() == null || !request.getRemoteConfig().ModeSharing.containsKey("regiorad")); i++) {
                Thread.sleep(100);
            }
            AppConfig remote = request.getRemoteConfig();
            RemoteNetworkplanManager plans = new RemoteNetworkplanManager(context);

            // One remote plan must end as one stored plan, marked as downloaded.
            List<NetworkPlan> stored = storedAfterUpdate(plans, remote.NetworkPlans, 1);
            assertEquals("liniennetz", stored.get(0).key);
            assertTrue(stored.get(0).isDownloaded());
            // The plan's files sit in the app's private files directory, named after the key: .pdf
            // for the plan and .png for the thumbnail.
            File pdf = context.getFileStreamPath("liniennetz.pdf");
            // The file must begin with %PDF, the PDF file signature.
            assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
            assertTrue(context.getFileStreamPath("liniennetz.png").length() > 0);

            // An empty remote list lists no plan, so the stored list must drop to zero. File
            // deletion is polled on its own because it can finish after the list is saved.
            storedAfterUpdate(plans, new ArrayList<NetworkPlan>(), 0);
            for (int i = 0; i < 50 && pdf.exists(); i++) Thread.sleep(100);
            assertFalse(pdf.exists());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void planDownloadedByTheUserBeforeTheUpdateFinishesLeavesTheUpdatedListSaved() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        int port = EfaStub.freePort();
        Process server = EfaStub.start("stubs/config/ConfigServer.java", port);
        try {
            // A plan built by hand with the on-demand download type, downloaded directly before
            // any update.
            NetworkPlan plan = new NetworkPlan();
            plan.key = "regionalnetz";
            plan.downloadUrl = "http://127.0.0.1:" + port + "/plans/regionalnetz.pdf";
            plan.downloadType = NetworkPlan.DOWNLOAD_TYPE_ON_DEMAND;
            RemoteNetworkplanManager plans = new RemoteNetworkplanManager(context);
            // The listener's methods do nothing; the test follows the download through the main
            // looper instead.
            plans.downloadNetworkPlan(plan, new RemoteNetworkplanManager.RemoteNetworkPlanDownloadProgressListener() {
                public void downloadComplete() {}
                public void downloadFailed() {}
                public void setProgress(int progress) {}
            });
            // the download has finished and waits for the main thread
            for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(100);

            ArrayList<NetworkPlan> remote = new ArrayList<>();
            remote.add(plan);
            // storedAfterUpdate idles the looper, so the pending download completion runs while
            // the update is in progress. The saved list must still hold exactly this one plan.
            List<NetworkPlan> stored = storedAfterUpdate(plans, remote, 1);
            assertEquals(1, stored.size());
            assertEquals("regionalnetz", stored.get(0).key);
            // the stored plans outlive this case: cleared for the next one
            storedAfterUpdate(plans, new ArrayList<NetworkPlan>(), 0);
        } finally {
            server.destroy();
        }
    }
}
