/*
 * Gives the renderer both shader sources from raw resources, then calls the surface callbacks in
 * the order GLSurfaceView uses: created, changed to 360 by 640, then draw frame. Null GL arguments
 * are passed, and the test passes if none of the calls throws.
 */
package com.ixvatro.common.map3d;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.R;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.util.TextHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fixed test scene draws its first frame with the shader it was given (Robolectric's GL calls
 * draw nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class GDC11RendererTest {

    @Test
    public void drawsTheFirstFrameWithItsShader() {
        Context context = ApplicationProvider.getApplicationContext();
        GDC11Renderer renderer = new GDC11Renderer();
        renderer.setShader(new Shader(), TextHelper.loadResToString(R.raw.map_vertex_shader, context),
                TextHelper.loadResToString(R.raw.map_fragment_shader, context));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 360, 640);
        renderer.onDrawFrame(null);
    }
}
