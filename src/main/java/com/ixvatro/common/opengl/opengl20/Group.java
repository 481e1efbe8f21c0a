/*
 * Combines meshes so that they draw as one unit, placing each child relative to this group's model
 * matrix. Every access to the child list locks it, so adding or removing children cannot
 * interleave with a draw pass.
 */
package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.util.ArrayList;

public class Group extends Mesh {
	private final ArrayList<Mesh> children = new ArrayList<Mesh>();

	/**
	 * Adding a mesh that is already present does nothing, so each child draws once.
	 */
	public void addChild(final Mesh mesh) {
		synchronized (children) {
			if (!children.contains(mesh)) {
				children.add(mesh);
			}
		}
	}

	public void clear() {
		synchronized (children) {
			children.clear();
		}
	}

	public boolean contains(final Mesh mesh) {
		synchronized (children) {
			return children.contains(mesh);
		}
	}

	@Override
	public void draw(final float[] pViewMatrix, final Shader program, final Camera camera,
			final float[] projectionMatrix) {
		// Runs first so getModelMatrix already holds the group's matrix, which each child receives
		// as its view matrix.
		prapareModelMatrix(pViewMatrix);
		synchronized (children) {
			for (final Mesh mesh : children) {
				mesh.draw(getModelMatrix(), program, camera, projectionMatrix);
			}
		}
	}

	public void removeChild(final Mesh mesh) {
		synchronized (children) {
			if (children.contains(mesh)) {
				children.remove(mesh);
			}
		}
	}
}
