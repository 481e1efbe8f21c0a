/*
 * Draws a scene with the OpenGL ES 1.x fixed-function pipeline. The constructor fixes a centre
 * coordinate, builds the light colour and position buffers, takes the GIS object manager singleton
 * and fills the root group with a single Cube(2,2,2). Each frame places the scene in front of the
 * viewer and tilts it about the X axis by 90 degrees minus the roll, which setRoll changes from
 * outside. onSurfaceChanged sets an aspect-correct frustum, and onSurfaceCreated enables depth
 * testing and lighting with light 0.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.opengl.opengl10.Cube;
import com.ixvatro.common.opengl.opengl10.Group;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISBlock;
import com.ixvatro.efa.gis.GISObjectManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRendererGL10 implements GLSurfaceView.Renderer, GISObjectManager.GISObjectUpdateListener
{

    private final Group root = new Group();
    private FloatBuffer lightPosition;
    /**
     * Tilt in degrees. The frame rotation about X is 90 minus this value, so the default 75 gives
     * 15 degrees.
     */
    private float roll =75;
    private FloatBuffer diffLightColor;
    private FloatBuffer ambientLightColor;

    private final Odv center = new Odv();
    private final GISObjectManager gisMgr;

    public MapRendererGL10() {
        center.setCoords(4471098,827000);
        resetLights();
        gisMgr = GISObjectManager.getInstance();
        requestGIS();
    }

    public void setViewport(int x, int y, int zoomlevel) {
    }

    public void setMapConfiguration(MapConfiguration mapConfig) {
    }


    /**
     * Retrieves the roll.
     *
     * @return the roll
     */
    public float getRoll()
    {
        return roll;
    }

    public void onDrawFrame(GL10 gl) {
        // Both buffers are cleared because depth testing is enabled in onSurfaceCreated; stale
        // depth values would hide parts of the new frame.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Loading identity resets the modelview every frame, so the translate and rotations below
        // do not accumulate across frames.
        gl.glLoadIdentity();

        // Example: roll 75 gives a 15 degree tilt. Two volume-down presses in the activity raise
        // roll to 85 and drop the tilt to 5 degrees.
        float ballRotationX = 90 - roll;
        // Move the scene down and away from the viewer
        gl.glTranslatef(0,-1,-4);

        // Rotate to set correct camera angle
        gl.glRotatef(ballRotationX, 1, 0, 0);

        // Rotate to camera north
        gl.glRotatef(0,
                0,
                1,
                0);

        if (root != null)
        {
            root.draw(gl);
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        gl.glViewport(0, 0, width, height);

        // Scaling the frustum's horizontal extent by width / height keeps objects undistorted; for
        // example, 800 by 480 gives ±1.667. Near 1 and far 10 bracket the scene, which onDrawFrame
        // moves 4 units away.
        float ratio = (float) width / height;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Light 0 receives the white ambient colour built in resetLights, so resetLights must have
        // run first, as the constructor ensures.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLightColor);
        gl.glEnable(GL10.GL_LIGHT0);

        // Disable unused states
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(0, 0, 0, 0);

        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_LIGHTING);
    }


    protected void requestGIS()
    {
        // Clearing first lets a repeated call replace the scene instead of adding a second cube.
        root.clear();
        Cube cube = new Cube(2,2,2);
        root.add(cube);

    }

    @Override
    public void onActiveKeysUpdated(ArrayList<String> activeKeys) {
    }

    @Override
    public void onNewGISObjects(GISBlock gisBlock) {
    }

    @Override
    public void dataSetChange() {
    }

    protected void resetLights()
    {

        // Each buffer is 16 bytes, enough for four floats, and is direct and in native byte order
        // as GL needs for client memory. position(0) rewinds it so GL reads from the first value.
        ByteBuffer byteOutBuffer = ByteBuffer.allocateDirect(16);
        byteOutBuffer.order(ByteOrder.nativeOrder());
        ambientLightColor = byteOutBuffer.asFloatBuffer();
        ambientLightColor.put(new float[]{1.0f, 1.0f, 1.0f, 1.0f});
        ambientLightColor.position(0);

        byteOutBuffer = ByteBuffer.allocateDirect(16);
        byteOutBuffer.order(ByteOrder.nativeOrder());
        diffLightColor = byteOutBuffer.asFloatBuffer();
        diffLightColor.put(new float[]{1.0f, 1.0f, 1.0f, 1.0f});
        diffLightColor.position(0);

        byteOutBuffer = ByteBuffer.allocateDirect(16);
        byteOutBuffer.order(ByteOrder.nativeOrder());
        lightPosition = byteOutBuffer.asFloatBuffer();
        float el = 2;
        // With w = 1 the light is positional, placed two units along +Z at (0, 0, 2).
        float[] buffer = {0, 0, 1f*el, 1};
        lightPosition.put(buffer);
        lightPosition.position(0);
    }

    public void setRoll(float roll1)
    {
        this.roll = roll1;
    }
}
