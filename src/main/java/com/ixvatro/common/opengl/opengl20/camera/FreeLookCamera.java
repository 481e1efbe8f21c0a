package com.ixvatro.common.opengl.opengl20.camera;

public class FreeLookCamera extends Camera {

    /**
     * Changes the view to the given x,y,z position
     * @param x camera position
     * @param y camera position
     * @param z camera position
     * @param lx lookAt position
     * @param ly lookAt position
     * @param lz lookAt position
     */
    public void setView(float x, float y, float z, float lx, float ly, float lz) {
        // All six values are written before updateMatrices, so the recomputed matrices use the new
        // position and look-at together.
        this.getPosition()[0] = x;
        this.getPosition()[1] = y;
        this.getPosition()[2] = z;
        this.getLookAt()[0] = lx;
        this.getLookAt()[1] = ly;
        this.getLookAt()[2] = lz;

        // Without this call the matrices keep the previous view.
        updateMatrices();
    }
}
