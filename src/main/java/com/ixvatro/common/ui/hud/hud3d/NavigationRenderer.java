/*
 * Renders a 3D arrow, a cone and a cylinder grouped under root, that turns toward the next stop.
 * onHeartbeat reads position and bearing, computes the turn angle to the target and feeds its
 * negation into a rotation average built with 10. onDrawFrame applies that average and tilts the
 * scene by device roll. The target is either a Location or an Odv: setNextLocation and setNextOdv
 * each clear the other's state, and the heartbeat uses the Location path when both locations are
 * present. Lighting is set in onSurfaceCreated and projection in onSurfaceChanged, while
 * onDrawFrame only resets the modelview.
 */
package com.ixvatro.common.ui.hud.hud3d;

import android.location.Location;
import android.opengl.GLSurfaceView;

import com.ixvatro.common.opengl.opengl10.Cone;
import com.ixvatro.common.opengl.opengl10.Cylinder;
import com.ixvatro.common.opengl.opengl10.Group;
import com.ixvatro.common.ui.hud.RotationRunningAverage;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.MathHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NavigationRenderer implements GLSurfaceView.Renderer, MainLoop.HeartbeatListener {

    private Group root = null;
    private final FloatBuffer lightPosition;
    private final FloatBuffer diffLightColor;
    private final FloatBuffer ambientLightColor;

    private Odv currentOdv = null;
    private Odv nextOdv = null;
    private Location currentLocation = null;
    private Location nextLocation = null;

    private boolean isLandscape = true;

    /**
     * Written by onHeartbeat and read by onDrawFrame, so the drawn heading changes smoothly rather
     * than jumping with each heartbeat.
     */
    private final RunningAverage yRotation = new RotationRunningAverage(10);

    public NavigationRenderer() {
        // GL light parameters are read from direct buffers in native byte order, each holding four
        // floats (16 bytes). Every buffer is rewound to position 0 after filling so GL reads from
        // the first value.
        ByteBuffer l_ambientLightColor = ByteBuffer.allocateDirect(16);
        l_ambientLightColor.order(ByteOrder.nativeOrder());

        ambientLightColor = l_ambientLightColor.asFloatBuffer();
        ambientLightColor.put(new float[]{
                1f, 1f, 1f, 1f
        });
        ambientLightColor.position(0);

        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        buffer.order(ByteOrder.nativeOrder());

        diffLightColor = buffer.asFloatBuffer();
        diffLightColor.put(new float[]{
                1f, 1f, 1f, 1f
        });
        diffLightColor.position(0);

        buffer = ByteBuffer.allocateDirect(16);
        buffer.order(ByteOrder.nativeOrder());

        lightPosition = buffer.asFloatBuffer();
        // A fourth component of 1 makes LIGHT0 a positional light at (0, 0, 2) rather than a
        // directional one.
        lightPosition.put(new float[]{
                0f, 0f, 2f , 1f
        });
        lightPosition.position(0);

        Cone cone = new Cone(1.0f, 0.0f, 2.0f, 6);
        cone.z = -2.0f;
        cone.sy = 0.3f;

        Cylinder cylinder = new Cylinder(0.5f, 2.0f, 6);
        cylinder.sy = 0.3f;

        root = new Group();
        root.add(cone);
        root.add(cylinder);
    }

    public int[] getConfigSpec() {
        return new int[]{12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 16, 12344};
    }

    public Location getNextLocation() {
        return nextLocation;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // 90 degree rotation of the device upright on the dashboard
        float tilt = 90.0F - GlobalDataManager.getInstance().getRoll();

        // smoothed rotation of the arrow towards the next stop
        float heading = (float) yRotation.get();

        // Moves the arrow 4 units into the screen and 1 down, inside the 1 to 10 depth range set
        // in onSurfaceChanged.
        gl.glTranslatef(0.0F, -1.0F, -4.0F);
        // GL applies these transforms in reverse order: vertices are first turned by heading about
        // Y, then tilted about X, then translated.
        gl.glRotatef(tilt, 1.0F, 0.0F, 0.0F);
        gl.glRotatef(heading, 0.0F, 1.0F, 0.0F);
        if (root != null) {
            root.draw(gl);
        }
    }

    @Override
    public void onHeartbeat(long time) {
        currentLocation = GlobalDataManager.getInstance().getCurrentLocation();

        // Lazily creates coordinate-type Odvs. setNextLocation drops both, so after switching to a
        // Location target an empty next Odv is made here.
        if (currentOdv == null) {
            currentOdv = new Odv();
            currentOdv.setType("coord");
        }
        if (nextOdv == null) {
            nextOdv = new Odv();
            nextOdv.setType("coord");
        }

        // set current Odv from GlobalDataManager
        currentOdv.setCoordX(GlobalDataManager.getInstance().getCurrentOdv().getCoordX());
        currentOdv.setCoordY(GlobalDataManager.getInstance().getCurrentOdv().getCoordY());
        currentOdv.setMapName(GlobalDataManager.getInstance().getCurrentOdv().getMapName());

        // A target set with setNextLocation is turned to from the current location, once there is
        // one.
        float angle = (nextLocation != null && currentLocation != null)
                ? MathHelper.getRotation(GlobalDataManager.getInstance().getBearing(), currentLocation, nextLocation)
                : MathHelper.getRotation(GlobalDataManager.getInstance().getBearing(), currentOdv, nextOdv);

        // in landscape mode the 3D arrow is rotated back by 90 degrees
        if (isLandscape) {
            // Example: an angle of -120 becomes -210, then 150 after the wrap.
            angle -= 90f;
            if (angle < -180f) angle += 360f;
        }

        // Negated before averaging, because onDrawFrame applies the average directly as the
        // rotation about Y.
        yRotation.addValue(-angle);
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        gl.glViewport(0, 0, width, height);

        // Example: 800 by 480 gives a ratio of about 1.67, so the near plane spans -1.67 to 1.67
        // horizontally and objects keep their proportions.
        float ratio = (float) width / (float) height;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-ratio, ratio, -1.0f, 1.0f, 1.0f, 10.0f);
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLightColor);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, diffLightColor);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition);
        gl.glEnable(GL10.GL_LIGHT0);
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // With face culling off, both sides of every cone and cylinder face are drawn.
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_LIGHTING);
    }

    public void setLandscape(final boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    public void setNextLocation(Location nextLocation) {
        this.nextLocation = nextLocation;
        // Switching to a Location target drops both Odvs, and onHeartbeat recreates them on its
        // next beat.
        currentOdv = null;
        nextOdv = null;
    }

    public void setNextOdv(Odv nextOdv) {
        this.nextOdv = nextOdv;
        // Clearing nextLocation makes onHeartbeat take the Odv branch, and currentLocation is
        // refilled on the next beat anyway.
        currentLocation = null;
        nextLocation = null;
    }
}
