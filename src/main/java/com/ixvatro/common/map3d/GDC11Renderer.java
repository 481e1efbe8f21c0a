/*
 * Builds and draws a small fixed OpenGL ES 2.0 test scene: a brown half-pipe, a green grid scaled
 * five times along X and Z, and a three-point route mesh, all children of one group. setShader
 * must be called before the surface is created, because onSurfaceCreated initialises the shader
 * from the stored source strings. onSurfaceCreated also creates the camera that onSurfaceChanged
 * and onDrawFrame then use, and GLSurfaceView calls it before either of them.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Circle;
import com.ixvatro.common.opengl.opengl20.Cube;
import com.ixvatro.common.opengl.opengl20.Grid;
import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Halfpipe;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.camera.Camera;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GDC11Renderer implements GLSurfaceView.Renderer{

    /**
     * Shared RGB colour triples, each component in 0..1, passed to setColor of the meshes below.
     */
    static float[] green = {0.2f, 1f, 0.2f};
    static float[] brown = {0.7f, 0.4f, 0.2f};
    static float[] red = {0.9f, 0f, 0f};
    static float[] gold = {0.9f, 0.8f, 0.1f};
    static float[] black = {0f, 0f, 0f};

    private Cube cube;
    private Mesh mVBO1;
    private Mesh mVBO2;
    private Mesh mVBO3;
    private Group group;

    private final float[] lightVector = new float[]{0.00f,0.00f,1f};
    private Shader shader;
    private String vertexShaderCode = null;
    private String fragmentShaderCode = null;
    private Camera camera;
    float[] identityMatrix =new float[16];

	@Override
	public void onDrawFrame(GL10 gl) {
        shader.use();
        shader.clearView();
        group.draw(identityMatrix, shader, camera, lightVector);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Near and far planes sit at 0.1 and 15 scene units, so geometry outside that depth range
        // is clipped.
        camera.setPerspective(width, height, 0.1f, 15.0f);
        Shader.setViewPort(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The identity matrix is handed to group.draw each frame as the starting model transform.
        Matrix.setIdentityM(identityMatrix, 0);
        shader.init(vertexShaderCode, fragmentShaderCode);
        camera = new Camera();
        group = new Group();
        mVBO1 = new Halfpipe(50);
        mVBO1.setColor(brown);
        mVBO1.setY(-1);
        group.addChild(mVBO1);

        mVBO2 = new Circle(1,32, 0.67f);
        mVBO2.setColor(red);

        mVBO3 = new Grid(30,30);
        mVBO3.setColor(green);
        mVBO3.setPosition(0,0,0);
        mVBO3.setScaleX(5);
        mVBO3.setScaleZ(5);
        mVBO3.setUseLight(false);
        group.addChild(mVBO3);

        cube = new Cube(1,1,1);
        cube.setColor(new float[]{1f,0,0});
        Route route = new Route();
        route.addPoint(new RoutePoint(0.0,0.0));
        route.addPoint(new RoutePoint(100.0,0.0));
        route.addPoint(new RoutePoint(100.0,100.0));
        // The route runs from (0,0) to (100,0) to (100,100). Scaling every axis by 0.01 shrinks
        // each leg to one unit, and shrinks the width argument 10 to 0.1 likewise.
        RouteMesh mesh = new RouteMesh(route, 10);
        mesh.setScaleX(0.01f);
        mesh.setScaleY(0.01f);
        mesh.setScaleZ(0.01f);
        group.addChild(mesh);
	}

    public void setShader(Shader shader, String vertexShaderCode, String fragmentShaderCode) {
        this.shader = shader;
        this.vertexShaderCode = vertexShaderCode;
        this.fragmentShaderCode = fragmentShaderCode;
    }
}
