/*
 * Keeps the list of tile sprites that callers set, add and move, and draws them each frame with a
 * projection where one unit is one pixel. The sprites list doubles as the lock for both lists.
 * Sprites taken out of the list wait in dropped until the next drawFrame or shutdown, which runs
 * with a GL10 and deletes their textures there.
 */
package com.ixvatro.common.mapGL;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the tile sprites of a {@link MapGLView} with an orthographic projection in pixels.
 */
public class TileGLRenderer implements MapGLView.Renderer {

	private final Context context;
	private final ArrayList<GLSprite> sprites = new ArrayList<>();
	/**
	 * Holds sprites that were removed but whose textures are not yet deleted; it is only touched
	 * under the sprites lock.
	 */
	private final ArrayList<GLSprite> dropped = new ArrayList<>();
	private boolean useVerts = true;
	private boolean useHardwareBuffers;

	public TileGLRenderer(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the sprites with those in the list.
	 */
	public void setSprites(List<?> newSprites) {
		synchronized (sprites) {
			dropped.addAll(sprites);
			sprites.clear();
			for (Object o : newSprites)
				if (o instanceof GLSprite)
					sprites.add((GLSprite) o);
			// Sprites that are also in the new list are taken back out of dropped, so they keep
			// their textures; for example, old {A, B} and new {B, C} leave dropped as {A}.
			dropped.removeAll(sprites);
		}
	}

	/**
	 * Sprites are drawn as vertex grids; the flags of the GL ES 1.0 sample are kept for its callers.
	 */
	public void setVertMode(boolean useVerts, boolean useHardwareBuffers) {
		this.useVerts = useVerts;
		this.useHardwareBuffers = useHardwareBuffers;
	}

	public void addSprite(GLSprite sprite) {
		synchronized (sprites) {
			sprites.add(sprite);
		}
	}

	/**
	 * This is a linear scan, and key must not be null because key.equals is called; a sprite with
	 * a null key never matches.
	 */
	public boolean containsSprite(String key) {
		synchronized (sprites) {
			for (GLSprite sprite : sprites)
				if (key.equals(sprite.getKey()))
					return true;
		}
		return false;
	}

	public void moveSprites(float dx, float dy) {
		synchronized (sprites) {
			for (GLSprite sprite : sprites) {
				sprite.x += dx;
				sprite.y += dy;
			}
		}
	}

	@Override
	public int[] getConfigSpec() {
		// No depth buffer is requested, since surfaceCreated turns depth testing off.
		return new int[] {EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE};
	}

	@Override
	public void surfaceCreated(GL10 gl) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.9f, 0.9f, 0.9f, 1);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// REPLACE makes the texture colour replace the current colour, so tiles show their own
		// pixels unshaded.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
	}

	@Override
	public void sizeChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The origin is bottom-left and y grows upward, so sprite x and y are pixel positions.
		gl.glOrthof(0, width, 0, height, 0, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void drawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		synchronized (sprites) {
			// Releasing before drawing frees the textures of every sprite dropped since the last
			// frame.
			for (GLSprite sprite : dropped)
				sprite.release(gl);
			dropped.clear();
			for (GLSprite sprite : sprites)
				sprite.draw(gl);
		}
	}

	@Override
	public void shutdown(GL10 gl) {
		synchronized (sprites) {
			for (GLSprite sprite : dropped)
				sprite.release(gl);
			dropped.clear();
			for (GLSprite sprite : sprites)
				sprite.release(gl);
		}
	}
}
