package com.ixvatro.common.opengl.opengl20.camera;

/**
 * A camera which slowly circles around the origin while looking at a target.
 */
public class RotatingSpectatorCamera extends FreeLookCamera {
    private float rotation = 0; // rotation in degree
    private float distanceFromTarget = 1; // Camera distance from the circle's center
    /**
     * Position the camera looks at
     */
    private final float[] target;
    private final float degreesPerSecond;
    private final float y;
    /**
     * Starts at construction, so the first tick counts the time since the camera was created.
     */
    private long lastUpdate = System.currentTimeMillis();

    public RotatingSpectatorCamera(float[] target, float distance, float y, float speed) {
        // The caller's array is kept as is, so later changes to it move the look-at point.
        this.target = target;
        this.distanceFromTarget = distance;
        this.y = y;
        this.degreesPerSecond = speed;
    }

    @Override
    public void tick() {
        super.tick();
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastUpdate;
        // Elapsed milliseconds are converted to degrees at degreesPerSecond. For example, at one
        // degree per second 500 ms adds 0.5. The modulo keeps rotation in [0, 360).
        rotation = (rotation + elapsedTime * degreesPerSecond / 1000) % 360;
        // The circle is centered on the origin, not on target, and its height stays at the fixed
        // y.
        float x = distanceFromTarget * (float) Math.cos(Math.toRadians(rotation));
        float z = distanceFromTarget * (float) Math.sin(Math.toRadians(rotation));
        setView(x, y, z, target[0], target[1], target[2]);
        lastUpdate = currentTime;
    }
}
