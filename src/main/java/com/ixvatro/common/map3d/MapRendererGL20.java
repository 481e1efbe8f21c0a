/*
 * Renders GIS data around a fixed map centre with OpenGL ES 2.0. setCamera and setShader must be
 * called before the surface is created, since onSurfaceCreated initialises the shader and the
 * other callbacks use the camera. onSurfaceCreated builds the base scene of ground disc, skybox
 * and a text label, fixes the centre, and asks the GIS object manager to load objects with this
 * renderer as listener. onNewGISObjects then turns areas into polygon meshes and streets into
 * route meshes placed relative to the centre. It adds them to the root group, which onDrawFrame
 * draws after advancing the camera.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Circle;
import com.ixvatro.common.opengl.opengl20.Grid;
import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.PolygonBorderMesh;
import com.ixvatro.common.opengl.opengl20.PolygonMesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.Skybox;
import com.ixvatro.common.opengl.opengl20.camera.Camera;
import com.ixvatro.common.opengl.opengl20.font.Mdv3DFont;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISBlock;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRendererGL20 implements GLSurfaceView.Renderer, GISObjectManager.GISObjectUpdateListener {

    /**
     * Near and far clip planes; the far value of 2000 matches the 2000 passed to the ground disc
     * and skybox.
     */
    private final float viewDistanceNear;
    private final float viewDistanceFar;

    private Odv center;
    private Group root;
    private Shader shader;
    private Camera camera;
    private Skybox sky;
    private Mesh earth;
    private Mesh grid;
    private final GISObjectManager gisMGr = GISObjectManager.getInstance();


    private String vertexShaderCode = null;
    private String fragmentShaderCode = null;

    /**
     * Light direction with components 1/3, 2/3 and 0, passed to every draw call of the root group.
     */
    private final float[] lightVector = new float[]{0.33333334f,0.6666667f,0.00f};

    float[] identityMatrix =new float[16];
    public MapRendererGL20() {
        viewDistanceNear = 1.0f;
        viewDistanceFar = 2000.0f;
    }

    public Camera getCamera() {
        return camera;
    }

    public Shader getShader() {
        return shader;
    }


    public void onDrawFrame(GL10 gl) {
        shader.use();
        shader.clearView();
        // The camera is advanced once per frame before drawing, so its movement follows the frame
        // rate.
        camera.tick();
        root.draw(identityMatrix, shader, camera, lightVector);
	}



    public void onNewAreaObjects(ArrayList<Area> gisObjects) {
        for (Area area : gisObjects) {
            // Each area yields one polygon mesh raised to its height, and a second mesh with the
            // opposite winding when the outline is concave. A positive height adds one or two
            // border meshes built with that height.
            float height = GISHelper.getHeight(area);
            Route baseRoute = area.getRoute();
            Route route = baseRoute.copy();
            // Winding and concavity are tested on coordinates shifted to the centre plus 1000 on
            // each axis. A point at offset (-200, 50) from the centre becomes (800, 1050), and the
            // shift back by 1000 below leaves the mesh at (-200, 50), relative to the centre.
            route.translate(-center.getCoordX()+1000, -center.getCoordY()+1000);
            boolean dir = route.isClockwiseWinding();
            boolean concav = route.isConcavePolygon();

            //translate Complex Polygon to main Area
            route.translate(-1000, -1000);
            float[] color = GISHelper.getRGB(area);

            PolygonMesh mesh = new PolygonMesh(route, dir);
            mesh.setColor(color);
            mesh.setPositionY(height);
            root.addChild(mesh);

            // For a concave outline a second mesh with the flipped winding flag is added, so the
            // polygon is built in both orientations.
            if (concav) {
                PolygonMesh mesh2 = new PolygonMesh(route, !dir);
                mesh2.setColor(color);
                mesh2.setPositionY(height);
                root.addChild(mesh2);
            }
            // if height > 0 create polygonBorder Mesh
            if (height > 0) {
                PolygonBorderMesh borderMesh = new PolygonBorderMesh(route, height, dir);
                borderMesh.setColor(color);
                root.addChild(borderMesh);
                if (concav) {
                    PolygonBorderMesh borderMesh2 = new PolygonBorderMesh(route, height, !dir);
                    borderMesh2.setColor(color);
                    root.addChild(borderMesh2);
                }
            }
        }
    }

    public void onNewLineObjects(ArrayList<Street> gisObjects) {
        for(Street line : gisObjects) {
            Route route = line.getRoute().copy();
            // Streets are placed relative to the centre without the 1000 offset, since no winding
            // test is made on them.
            route.translate(-center.getCoordX(), -center.getCoordY());
            RouteMesh mesh = new RouteMesh(route, GISHelper.getWidth(line));
            mesh.setColor(GISHelper.getRGB(line));
            // Each street is lifted by a tenth of its width, so width 8 sits at 0.8, and is drawn
            // unlit.
            mesh.setPositionY(GISHelper.getWidth(line)/10f);
            mesh.setUseLight(false);
            root.addChild(mesh);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        camera.setPerspective(width, height, viewDistanceNear, viewDistanceFar);
        Shader.setViewPort(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Matrix.setIdentityM(identityMatrix, 0);
        // The helper config is loaded before objects are requested below, so the height, colour
        // and width lookups in the callbacks can use it.
        GISHelper.loadConfig();
        shader.init(vertexShaderCode, fragmentShaderCode);
        root = new Group();
        grid = new Grid(200,200);
        grid.setColor(new float[]{0.4f,0.4f,0.4f});
        grid.setPosition(0,0,0);
        grid.setScaleX(2000);
        grid.setScaleZ(2000);
        grid.setUseLight(false);
        earth = new Circle(2000, 20, 1f);
        earth.setColor(new float[]{0.3f,0.74f,0.2f});
        earth.setUseLight(false);
        // The disc sits one unit below the plane Y = 0.
        earth.setPosition(0, -1, 0);
        root.addChild(earth);
        sky = new Skybox(2000,2000,2000);
        sky.setColor(new float[]{0f,0.75f,1f});
        sky.setPosition(0,0,0);
        root.addChild(sky);
        Mdv3DFont font = new Mdv3DFont("AAA");
        font.setPosition(0,10,0);
        font.setScale(20,20,20);
        font.setColor(new float[]{1,0,0});
        root.addChild(font);

        // The centre must be set before loadGISObjects, since both conversion methods translate by
        // it.
        center = new Odv();
        center.setCoords(4471098,827000);
        gisMGr.loadGISObjects(center, 500, 500, 8, this);
	}

    @Override
    public void dataSetChange() {
    }

    @Override
    public void onActiveKeysUpdated(ArrayList<String> activeKeys) {
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setShader(Shader shader, String vertexShaderCode, String fragmentShaderCode) {
        this.shader = shader;
        this.vertexShaderCode = vertexShaderCode;
        this.fragmentShaderCode = fragmentShaderCode;
    }

    @Override
    public void onNewGISObjects(GISBlock gisBlock) {
        // Areas are added to the root group before streets.
        onNewAreaObjects(gisBlock.getAreas());
        onNewLineObjects(gisBlock.getStreets());
    }
}
