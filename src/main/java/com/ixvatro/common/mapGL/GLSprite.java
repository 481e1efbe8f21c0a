package com.ixvatro.common.mapGL;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * A map tile drawn as a textured grid at (x, y) in pixels; its texture is loaded on the GL thread
 * the first time it is drawn.
 */
public class GLSprite {

	public float x;
	public float y;
	public float width;
	public float height;
	private final Bitmap bitmap;
	private String key;
	private Grid grid;
	private int textureName;

	public GLSprite(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public void draw(GL10 gl) {
		if (grid == null)
			return;
		if (textureName == 0 && bitmap != null) {
			int[] names = new int[1];
			gl.glGenTextures(1, names, 0);
			textureName = names[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		gl.glPushMatrix();
		gl.glTranslatef(x, y, 0);
		grid.draw(gl, true, false);
		gl.glPopMatrix();
	}

	public void release(GL10 gl) {
		if (textureName != 0)
			gl.glDeleteTextures(1, new int[] {textureName}, 0);
		textureName = 0;
	}
}
