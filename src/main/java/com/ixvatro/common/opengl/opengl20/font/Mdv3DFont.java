package com.ixvatro.common.opengl.opengl20.font;

import android.app.Activity;

import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Route;

import java.util.HashMap;

/**
 * Basically a font is a 2d shape -> a virtual extruded 2d mesh.
 * Each letter is built as a mesh from a point list and placed next to the previous one.
 */
public class Mdv3DFont extends Mesh {

    /**
     * Static and shared by every instance, so loadFont must run before any text is built.
     */
    private static HashMap<String, String> fontDescription = new HashMap<>();
    private final Group root = new Group();
    private final float thickness = 0.1f;


    public Mdv3DFont(String text) {
        for (int i = 0; i < text.length(); i++) {
            Mesh letter = createMesh(text.substring(i, i+1));
            // Letters sit one unit apart along x, with the i-th character at x = i.
            letter.setPosition(i, 0, 0);
            root.addChild(letter);
        }
    }

    public static void loadFont(Activity context, int resId) {
        // Clearing first means a new font fully replaces the previous one.
        fontDescription.clear();
        String fontDesc = TextHelper.loadResToString(resId, context);
        // Format per line
        // key=pointlist
        // with pointlist->A string consisting of point list with following format: x1,y1 x2,y2 x3,y3.....
        String lines[] = fontDesc.split("\n");
        for (String l : lines) {
            // Lines have the form key=points. A line without '=' makes tmp[1] throw
            // ArrayIndexOutOfBoundsException.
            String tmp[] = l.split("=");
            String key = tmp[0];
            String value = tmp[1];
            fontDescription.put(key, value);
        }
    }

    protected Mesh createMesh(String letter) {
        // letter is coded as string containing the points
        // get points
        Route letterRoute = new Route();
        // Throws NullPointerException for a character that has no entry in the loaded font. Points
        // are separated by single spaces, and each point is written as "x,y".
        String pointsBuffer[] = fontDescription.get(letter).split(" ");
        for (int i = 0; i < pointsBuffer.length; i++) {
            String tmp[] = pointsBuffer[i].split(",");
            letterRoute.addPoint(Float.parseFloat(tmp[0]), Float.parseFloat(tmp[1]));
        }
        // The 2D outline is extruded to a depth of thickness, 0.1.
        return new RouteMesh(letterRoute, thickness);
    }
}
