/*
 * Hosts a GLSurfaceView that shows the 3D map. onCreate sets up the profile and external-storage
 * managers and listens for media mount and unmount broadcasts to keep the storage manager's
 * present flag current. Only when the device reports OpenGL ES 2.0 does it load the shader sources
 * and 3D font, configure a MapRendererGL20 with a rotating spectator camera and a new Shader, and
 * attach it to the surface. Lifecycle calls pause and resume the surface only when that renderer
 * exists, and the receiver is unregistered on destroy.
 */
package com.ixvatro.common.map3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.camera.RotatingSpectatorCamera;
import com.ixvatro.common.opengl.opengl20.font.Mdv3DFont;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.profile.ProfileManager;

public class Map3DActivity extends Activity {

    private GLSurfaceView mapSurface;

    private ActionBarController actionBarController;

    private MapConfiguration mapConfig;
    private MapRendererGL10 mapView;

    private MapRendererGL20 mapRenderer20;

    private MapRendererGL10 mapRenderer10;

    /*************************************************************************
     *
     * BroadcastReceiver for the State of the external storage
     *
     *************************************************************************/
    private final BroadcastReceiver sdInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // A mounted volume counts as present only when the read-only extra is false; a
                // missing extra also reads as false, so the volume is then taken as writable. Any
                // exception here, for example from a null action or missing extras, is dropped so
                // the broadcast cannot crash the activity.
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
                {
                    Bundle extras = intent.getExtras();
                    boolean ro = extras.getBoolean("read-only");
                    ExternalStorageManager.getInstance().setExternalStoragePresent(!ro);
                }
                else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
                {
                    ExternalStorageManager.getInstance().setExternalStoragePresent(false);
                }
            }
            catch (Exception e) {}
        }
    };


    /**
     * Hands the configuration and a fixed viewport to the GL10 renderer held in mapView. The
     * viewport is at coordinates 4471098, 827000, zoom level 8, the same point both renderers use
     * as their centre.
     */
    protected void initMap(Intent intent) {
        mapView.setMapConfiguration(mapConfig);
        mapView.setViewport(4471098, 827000, 8);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context appContext = getApplicationContext();
        // Both managers are initialised with the application context rather than the activity,
        // before the receiver that updates the storage manager is registered.
        ProfileManager.getInstance(appContext).init();
        ExternalStorageManager.getInstance().init(appContext);

        // Register State Change Receiver of External Storage
        try
        {
            IntentFilter filter1 = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter1.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file URI as their data, so without this scheme the filter
            // would match none of them.
            filter1.addDataScheme("file");
            registerReceiver(sdInfoReceiver, filter1);
        }
        catch (Exception e) {}

        setContentView(R.layout.map_3d);
        mapSurface = (GLSurfaceView) findViewById(R.id.map);

        // Check if the system supports OpenGL ES 2.0.
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16. So 0x20000 is version 2.0, and any later version compares greater.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        if (supportsEs2)
        {
            // The camera is placed at the scene origin, which MapRendererGL20 makes the map centre
            // by translating GIS geometry relative to its centre point.
            final float[] position = new float[3];
            position[0] = 0;
            position[1] = 00;
            position[2] = 00;


            RotatingSpectatorCamera camera = new RotatingSpectatorCamera(
                    position,
                    250,
                    100,
                    36);

            String vertexShader = TextHelper.loadResToString(R.raw.map_vertex_shader, this);
            String fragmentShader = TextHelper.loadResToString(R.raw.map_fragment_shader, this);

            // The font resource is loaded before the renderer is attached, and so before the
            // renderer's onSurfaceCreated builds an Mdv3DFont label.
            Mdv3DFont.loadFont(this, R.raw.font_3d);


            mapRenderer20 = new MapRendererGL20();
            mapRenderer20.setCamera(camera);

            Shader shader = new Shader();
            mapRenderer20.setShader(shader, vertexShader, fragmentShader);

            // The client version must be set before setRenderer starts the GL thread; otherwise
            // the default ES 1 context would be created for an ES 2 renderer.
            mapSurface.setEGLContextClientVersion(2);
            mapSurface.setRenderer(mapRenderer20);
        }
        // The action bar controller is built whether or not OpenGL ES 2.0 is present, so onResume
        // can always clear it.
        View rootView = findViewById(R.id.main_root);
        actionBarController = new ActionBarController(rootView, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys change the GL10 renderer's roll by 5 per press and consume the event. When
        // mapRenderer10 is null they fall through to the default handling, such as changing the
        // volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mapRenderer10 != null)
        {
            mapRenderer10.setRoll(mapRenderer10.getRoll() - 5);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mapRenderer10 != null)
        {
            mapRenderer10.setRoll(mapRenderer10.getRoll() + 5);
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without a renderer (no OpenGL ES 2.0) the surface has no GL thread to pause or resume.
        if (mapRenderer20 != null)
            mapSurface.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapRenderer20 != null)
            mapSurface.onResume();
        actionBarController.clear();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unknown when its registration failed; unregistering it then throws.
        try
        {
            unregisterReceiver(sdInfoReceiver);
        }
        catch (Exception e) {}
        super.onDestroy();
    }
}
