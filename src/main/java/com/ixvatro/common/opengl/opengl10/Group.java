/*
 * Draws its child meshes under the group's own translation, rotation and scale, so changing the
 * group's placement moves every child.
 */
package com.ixvatro.common.opengl.opengl10;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Meshes drawn together, moved by the group's own placement.
 */
public class Group extends Mesh {

	private final ArrayList<Mesh> children = new ArrayList<>();

	public void add(Mesh mesh) {
		synchronized (children) {
			children.add(mesh);
		}
	}

	public void clear() {
		synchronized (children) {
			children.clear();
		}
	}

	@Override
	public void draw(GL10 gl) {
		// Push and pop keep the group's transform from reaching meshes drawn after it; each child
		// adds its own placement on top.
		gl.glPushMatrix();
		transform(gl);
		synchronized (children) {
			for (Mesh mesh : children)
				mesh.draw(gl);
		}
		gl.glPopMatrix();
	}
}
