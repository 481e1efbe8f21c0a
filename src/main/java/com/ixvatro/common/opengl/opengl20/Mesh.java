/*
 * Uploads indexed geometry into two OpenGL ES 2.0 buffer objects and draws it with a per-mesh
 * position, rotation, scale, colour and light direction. The static helpers prepare data:
 * calculateNormals gives each vertex a face normal, mergeVerticesAndNormals interleaves normals
 * with positions, and createVertexBuffer and createIndexBuffer copy arrays into direct buffers and
 * upload them. Subclasses build their arrays and call init, which records the vertex layout and
 * fills the buffers. draw then builds the model matrix from the caller's parent matrix, derives
 * the light vector from it, hands values to the shader and camera, and issues one glDrawElements
 * call.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh {

	/**
	 * Each group of three indices is a triangle. The normal is the normalised cross product of
	 * edge p0→p1 and edge p1→p2, written to all three vertices, so a shared vertex keeps the
	 * normal of the last triangle that lists it and an unlisted vertex stays zero. Example:
	 * p0=(0,0,0), p1=(1,0,0), p2=(1,0,1) give edges (1,0,0) and (0,0,1) and normal (0,-1,0);
	 * swapping the last two indices gives (0,1,0).
	 */
	public static float[] calculateNormals(final float[] vertices, final short[] indices) {
		final float[] normals = new float[vertices.length];
	    for (int f = 0; f < indices.length; f+=3) {
	    	// Indices count vertices and each vertex is three floats, so index 2 starts at float
	    	// 6.
	    	final int idx0 = indices[f]*3;
	    	final int idx1 = indices[f+1]*3;
	    	final int idx2 = indices[f+2]*3;
	    	
	    	final float[] v1 = new float[] {vertices[idx1] - vertices[idx0], vertices[idx1+1] - vertices[idx0+1], vertices[idx1+2] - vertices[idx0+2]};
	    	final float[] v2 = new float[] {vertices[idx2] - vertices[idx1], vertices[idx2+1] - vertices[idx1+1], vertices[idx2+2] - vertices[idx1+2]};
	    	
	    	normals[idx0] = v1[1] * v2[2] - v1[2] * v2[1];
	    	normals[idx0+1] = v1[2] * v2[0] - v1[0] * v2[2];	    	
	    	normals[idx0+2] = v1[0] * v2[1] - v1[1] * v2[0];
	    	
	    	float l = (float) Math.sqrt(normals[idx0]*normals[idx0]+normals[idx0+1]*normals[idx0+1]+normals[idx0+2]*normals[idx0+2]);
	    	normals[idx0]/=l;
	    	normals[idx0+1]/=l;
	    	normals[idx0+2]/=l;
	    			
	    	normals[idx1] = normals[idx0];
	    	normals[idx1+1] = normals[idx0+1];
	    	normals[idx1+2] = normals[idx0+2];
	    	normals[idx2] = normals[idx0];
	    	normals[idx2+1] = normals[idx0+1];
	    	normals[idx2+2] = normals[idx0+2];
	    	
	    	// Logs at verbose level, one line per triangle.
	    	Log.v("Mesh", "Normal for face with indices ("+indices[f]+","+indices[f+1]+","+indices[f+2]+") is ("+normals[idx0]+","+normals[idx0+1]+","+normals[idx0+2]+")");
	    }
	    return normals;
	}

	/**
	 * Uploads size bytes as static data, then binds 0 so the binding does not carry into later GL
	 * calls.
	 */
	protected static void createBuffer(final int target, final Buffer buffer, final int size, final int bufferId) {
	    GLES20.glBindBuffer(target, bufferId);
    	GLES20.glBufferData(target, size, buffer, GLES20.GL_STATIC_DRAW);
	    GLES20.glBindBuffer(target, 0);
	}

	protected static void createIndexBuffer(final int target, final short[] indices, final int bufferId) {
		// Two bytes per short, e.g. 6 indices need 12 bytes.
		final int indexBytes = indices.length * 2;
		final ShortBuffer shortBuffer = ByteBuffer.allocateDirect(indexBytes).order(ByteOrder.nativeOrder()).asShortBuffer();
		shortBuffer.put(indices);
		// put leaves the position at the end; resetting it to 0 lets glBufferData read from the
		// first index.
		shortBuffer.position(0);
		createBuffer(target, shortBuffer, indexBytes, bufferId);
	}

	protected static void createVertexBuffer(final int target, final float[] vertices, final int bufferId) {
		// Four bytes per float, e.g. 18 floats need 72 bytes; the position is reset below for the
		// same reason as the index buffer.
		final int vertexBytes = vertices.length * 4;
		final FloatBuffer floatBuffer = ByteBuffer.allocateDirect(vertexBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
		floatBuffer.put(vertices);
		floatBuffer.position(0);
		createBuffer(target, floatBuffer, vertexBytes, bufferId);
	}

	/**
	 * Vertex i goes to i*6 with its normal at i*6+3, e.g. vertex 1 fills floats 6..8 and its
	 * normal 9..11, the layout draw reads with normals on and a 24-byte stride. normals must be at
	 * least as long as vertices.
	 */
	protected static float[] mergeVerticesAndNormals(final float[] vertices, final float[] normals) {
		final float[] verticesAndNormals = new float[vertices.length*2];
		for (int i=0;  i < vertices.length/3; i++) {
			final int newOffset = i*6;
			final int offset = i*3;
			
			verticesAndNormals[newOffset+0] = vertices[offset+0];	
			verticesAndNormals[newOffset+1] = vertices[offset+1];	
			verticesAndNormals[newOffset+2] = vertices[offset+2];	
		
			verticesAndNormals[newOffset+3] = normals[offset+0];	
			verticesAndNormals[newOffset+4] = normals[offset+1];	
			verticesAndNormals[newOffset+5] = normals[offset+2];	
		}
		return verticesAndNormals;
	}

	/**
	 * Zero means no buffer, before init or after deleteBuffers.
	 */
	private int indexBufferId;
	private boolean useLight = true;
	/**
	 * RGB sent to the shader on each draw; setColor keeps the caller's array itself, so later
	 * changes to it show in the next draw.
	 */
	private float[] color = new float[] {1.0f, 1.0f, 1.0f};
	/**
	 * Rebuilt on every draw; between draws it holds the last draw's matrix.
	 */
	private final float[] modelMatrix = new float[16];
	
	/**
	 * Floats per vertex: 3, 5, 6 or 8; used only to derive the default stride.
	 */
	private int numComponents;
	
	private int numIndices;
	private int stride;	
	/**
	 * Primitive mode passed to glDrawElements.
	 */
	private int type;
	private boolean useNormals;

	private boolean useTexCoords;

	/**
	 * draw checks only this id to decide whether there is anything to draw.
	 */
	private int vertexBufferId;
	private float x=0, y=0, z=0;
	/**
	 * Degrees, as Matrix.rotateM takes them.
	 */
	private float rx=0, ry=0, rz=0;
	private float sx=1, sy=1, sz=1;
	private final float[] transformedLightVector = new float[3];
	
	/**
	 * Leaves both ids at zero, so draw returns at once until init runs.
	 */
	public Mesh() {
	}

	public Mesh(final float[] vertices, final short[] indices, final int type,
			final boolean useNormals, final boolean useTexCoords,
			final int actualStride) {
		init(vertices, indices, type, useNormals, useTexCoords, actualStride);
	}

	/**
	 * Frees both buffers in one call and zeroes the ids so a later draw returns early.
	 */
	void deleteBuffers() {
		GLES20.glDeleteBuffers(2, new int[] {vertexBufferId, indexBufferId}, 0);
		vertexBufferId = 0;
		indexBufferId = 0;
	}

	/**
	 * The light vector is computed from modelMatrix after prapareModelMatrix has built it for
	 * this draw.
	 */
	public void draw(final float[] modelMatrix, final Shader shader, final Camera camera, final float[] lightVec) {
		
		if (vertexBufferId == 0) return;
		
		// Fills the field modelMatrix, which the parameter of the same name hides; the parameter
		// is the parent matrix.
		prapareModelMatrix(modelMatrix);
		
		updateLightVector(camera, lightVec);
		
		shader.setLight(transformedLightVector);

		shader.setRGB(getColor());

		camera.use(shader, getModelMatrix());
		
		shader.enableLight(useLight);
		
		// Bind Attributes (fixed locations: 3 = position, 4 = normal, 5 = texture coordinate)
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		GLES20.glEnableVertexAttribArray(3);
		if (useNormals) {
			GLES20.glEnableVertexAttribArray(4);
		}
		if (useTexCoords) {
			GLES20.glEnableVertexAttribArray(5);
		}
		
		
		// Byte offsets within a vertex: position at 0, normal at 12, texture coordinates at 24
		// with normals or at 12 without.
		int offset = 0;
		GLES20.glVertexAttribPointer(3, 3, GLES20.GL_FLOAT, false, stride, offset);
		offset += 12;
		
	    if (useNormals) {
			GLES20.glVertexAttribPointer(4, 3, GLES20.GL_FLOAT, false, stride, offset);
			offset += 12;
	    }	
	    if (useTexCoords) {
			GLES20.glVertexAttribPointer(5, 2, GLES20.GL_FLOAT, false, stride, offset);
	    }
		
		// Draw
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// Indices are unsigned shorts, so a mesh can address at most 65536 vertices.
		GLES20.glDrawElements(type, numIndices, GLES20.GL_UNSIGNED_SHORT, 0);
		
		// Unbind
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		// All three are disabled whatever was enabled, so the next draw starts with none active.
		GLES20.glDisableVertexAttribArray(3);
		GLES20.glDisableVertexAttribArray(4);
		GLES20.glDisableVertexAttribArray(5);

	}

	public float[] getColor() {
		return color;
	}

	public float[] getModelMatrix() {
		return modelMatrix;
	}

	public float getRotationX() {
		return rx;
	}

	public float getRotationY() {
		return ry;
	}

	public float getRotationZ() {
		return rz;
	}

	public float getScaleX() {
		return sx;
	}

	public float getScaleY() {
		return sy;
	}

	public float getScaleZ() {
		return sz;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	/**
	 * Resets the model matrix, derives components and stride, generates two buffer ids and uploads
	 * vertices and indices. Example: normals without texture coordinates give 6 components and a
	 * 24-byte stride. Like every GLES20 call here it needs a current GL context on the calling
	 * thread.
	 */
	protected void init(final float[] vertices, final short[] indices,
			final int type, final boolean useNormals,
			final boolean useTexCoords, final int actualStride) {

		Matrix.setIdentityM(modelMatrix, 0);
		
		this.type = type;
		this.useNormals = useNormals;
		this.useTexCoords = useTexCoords;
		this.numComponents = 3; // 3 Positions
		if (useNormals)
			numComponents += 3; // 3 Normals
		if (useTexCoords)
			numComponents += 2; // 2 Texture Coordinates
		// A positive actualStride replaces the packed size; zero or negative keeps it.
		if (actualStride > 0)
			stride = actualStride;
		else
			stride = numComponents * 4; // components * bytes(float=4)

		// Allocate Buffers
		final int[] handles = new int[] { 0, 0 };
		GLES20.glGenBuffers(2, handles, 0);
		vertexBufferId = handles[0];
		indexBufferId = handles[1];

		// Create Buffers
		createVertexBuffer(GLES20.GL_ARRAY_BUFFER, vertices, vertexBufferId);
		createIndexBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices, indexBufferId);

		// This counts indices, not shapes; type decides how they are grouped.
		numIndices = indices.length;

	}

	public boolean isUseLight() {
		return useLight;
	}

	/**
	 * Copies the parent and post-multiplies translation, rotations about X, Y, Z, and scale, so a
	 * vertex is scaled first, then rotated about Z, Y and X, translated, and finally transformed
	 * by the parent. parentMatrix must hold no more than 16 floats.
	 */
	protected void prapareModelMatrix(final float[] parentMatrix) {
		System.arraycopy(parentMatrix, 0, modelMatrix, 0, parentMatrix.length);
		Matrix.translateM(modelMatrix, 0, x, y, z);
		Matrix.rotateM(modelMatrix, 0, rx, 1f, 0f, 0f);
		Matrix.rotateM(modelMatrix, 0, ry, 0f, 1f, 0f);
		Matrix.rotateM(modelMatrix, 0, rz, 0f, 0f, 1f);
		Matrix.scaleM(modelMatrix, 0, sx, sy, sz);
	}

	public void setColor(final float[] color) {
		this.color = color;
	}

	public void setPosition(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setPositionX(final float x) {
		this.x = x;
	}

	public void setPositionY(final float y) {
		this.y = y;
	}

	public void setPositionZ(final float z) {
		this.z = z;
	}

	public void setRotation(final float rx, final float ry, final float rz) {
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
	}

	public void setRotationX(final float rx) {
		this.rx = rx;
	}

	public void setRotationY(final float ry) {
		this.ry = ry;
	}

	public void setRotationZ(final float rz) {
		this.rz = rz;
	}

	public void setScale(final float sx, final float sy, final float sz) {
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}

	public void setScaleX(final float sx) {
		this.sx = sx;
	}

	public void setScaleY(final float sy) {
		this.sy = sy;
	}

	public void setScaleZ(final float sz) {
		this.sz = sz;
	}

	public void setUseLight(final boolean useLight) {
		this.useLight = useLight;
	}

	public void setX(final float x) {
		this.x = x;
	}

	public void setY(final float y) {
		this.y = y;
	}

	public void setZ(final float z) {
		this.z = z;
	}
	
	/**
	 * Multiplies the light vector by the transpose of the upper-left 3x3 of the column-major model
	 * matrix, ignoring translation; for a matrix built only from rotations this is the inverse
	 * rotation, putting the light in the mesh's own axes. With the identity matrix the output
	 * equals the input.
	 */
	protected void updateLightVector(final Camera camera, final float[] inputLightVec) {
		final float[] modelM = getModelMatrix();
		
		//Rotate
		transformedLightVector[0] = modelM[0]*inputLightVec[0]+modelM[1]*inputLightVec[1]+modelM[2]*inputLightVec[2];
		transformedLightVector[1] = modelM[4]*inputLightVec[0]+modelM[5]*inputLightVec[1]+modelM[6]*inputLightVec[2];
		transformedLightVector[2] = modelM[8]*inputLightVec[0]+modelM[9]*inputLightVec[1]+modelM[10]*inputLightVec[2];
		
	}
}
