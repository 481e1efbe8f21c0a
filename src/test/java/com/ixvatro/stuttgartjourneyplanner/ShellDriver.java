package com.ixvatro.stuttgartjourneyplanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app (VVSMobilMainActivity) against the journey-planner stand-in, started with
 * EfaStub.start, and acts on it as a user does: drawer entries, taps, typing, menu items, picking a point.
 */
public class ShellDriver {
    public final Process stub;
    public final VVSMobilMainActivity activity;

    public ShellDriver() throws Exception {
        int port = EfaStub.freePort();
        stub = EfaStub.start("stubs/efa/EfaStubServer.java", port);
        activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        idle();
        // the start installs the app's config; its active server (and its vehicle positions) is pointed at the stand-in
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl = "http://127.0.0.1:" + port + "/";
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).VelocRequest_BaseUrl = "http://127.0.0.1:" + port + "/";
        AppConfig.reload();
    }

    /** Starts the tile server stand-in and points the map's and the net plan's settings at it; the caller destroys it. */
    public static Process startTiles() throws Exception {
        int port = EfaStub.freePort();
        Process tiles = EfaStub.start("stubs/tileserver/TileServer.java", port);
        AppConfig.getInstance().Map_Layer1_ConfigFile = "http://127.0.0.1:" + port + "/map.xml";
        AppConfig.getInstance().Map_Layer1_BaseUrl = "http://127.0.0.1:" + port + "/tiles/";
        AppConfig.getInstance().Map_Interactive_Netplan_Layer1_ConfigFile = "http://127.0.0.1:" + port + "/netplan/mdvNetplanSettings.js";
        AppConfig.getInstance().Map_Interactive_Netplan_Layer1_BaseUrl = "http://127.0.0.1:" + port + "/netplan/";
        AppConfig.getInstance().Map_Interactive_Netplan_Layer1_Points_ConfigFile = "http://127.0.0.1:" + port + "/netplan/json.tubemap.js";
        return tiles;
    }

    public void stop() {
        stub.destroy();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock and the stand-in's answers run until the condition holds (or 15 s have passed). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public void drawer(int position) {
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, position, position);
        idle();
    }

    public void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    public void menu(int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        idle();
    }

    public ListView list(int id) {
        return activity.findViewById(id);
    }

    public static int count(ListView list) {
        return list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? 0 : list.getAdapter().getCount();
    }

    /** Taps a row as the user does: rows with their own click listener take the tap, the others the list's. */
    public static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        if (row.hasOnClickListeners()) row.performClick();
        else list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Taps the point field, types the name and takes the first suggestion. */
    public void pick(int field, String name) throws InterruptedException {
        tap(field);
        type(R.id.point_adding_point_textview, name);
        ListView suggestions = list(R.id.point_adding_stoprequest_list);
        await(() -> count(suggestions) > 0);
        tapRow(suggestions, 0);
    }
}
