/*
 * A Button that draws a compass bitmap, rotated to point from a current location toward a target
 * and adjusted by a bearing, in the left padding it reserves. On each heartbeat, when no "Origin"
 * global value is set, the current coordinates are copied from GlobalDataManager's current Odv.
 * onDraw first calls calculateCurrentRotation, which also sets the drawCompass flag, and draws
 * only if current's type is "current_position". setBearing and update trigger a redraw;
 * setCurrent, setTarget and the heartbeat do not.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.MathHelper;

public class CompassButton extends Button implements MainLoop.HeartbeatListener {
    private Bitmap compass = null;

    private Odv current = null;
    private float degrees;
    private float bearing = 0;
    private Odv target = null;
    private boolean drawCompass;
    private Matrix matrix = new Matrix();

    public CompassButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Returns degrees and sets drawCompass as a side effect, so onDraw must call it before testing
     * that flag.
     */
    protected float calculateCurrentRotation() {
        if (current == null || !current.hasValidCoordinates()) {
            drawCompass = false;
            return 0;
        }
        if (target == null) {
            drawCompass = false;
            return 0;
        }
        drawCompass = true;
        float rotation = MathHelper.getRotation(bearing, current, target);
        // In landscape the angle is shifted by -90 and wrapped back above -180, for example -120
        // becomes -210 and then 150.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //HACK!! To put the Compass on the correct position in landscape orientation
            rotation -= 90;
            if (rotation < -180) {
                rotation += 360;
            }
        }
        return rotation;
    }

    public float getBearing() {
        return this.bearing;
    }

    public Odv getCurrent() {
        return this.current;
    }

    public Odv getTarget() {
        return this.target;
    }

    public void initImages(Bitmap compass, Drawable value) {
        try {
            // The left padding is the larger bitmap side times sqrt(2), the diagonal of a square
            // with that side, so a 40x30 bitmap gives 56 px. A failure here, such as a null
            // bitmap, is printed, and the drawable is still set below.
            this.compass = compass;
            // leave room for the compass at any rotation
            setPadding((int) (Math.max(this.compass.getWidth(), this.compass.getHeight()) * Math.sqrt(2)), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value != null) {
            // setCompoundDrawables uses the drawable's existing bounds, so they are set to its
            // intrinsic size first.
            value.setBounds(new Rect(0, 0, value.getIntrinsicWidth(), value.getIntrinsicHeight()));
            setCompoundDrawables(value, null, null, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            degrees = calculateCurrentRotation();
            if (drawCompass && compass != null && compass.getHeight() > 0 && compass.getWidth() > 0 && current != null && current.getType().equals("current_position")) {
                matrix.reset();
                matrix.postRotate(degrees);
                // A new rotated bitmap is made on every draw. It is placed at x = 0 inside the
                // left padding and centered vertically within the height minus the top padding.
                Bitmap rotated = Bitmap.createBitmap(compass, 0, 0, compass.getWidth(), compass.getHeight(), matrix, true);
                canvas.drawBitmap(rotated, 0, (getHeight() - getPaddingTop() - rotated.getHeight()) / 2, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHeartbeat(long time) {
        if (GlobalDataManager.getInstance().getGlobalValue("Origin") == null) {
            Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
            if (current == null) {
                // Only the coordinates are updated on this object, so an Odv passed to setCurrent
                // has its coordinates overwritten while no origin is set.
                current = new Odv();
            }
            if ((current.getCoordX() != currentOdv.getCoordX()) || (current.getCoordY() != currentOdv.getCoordY())) {
                current.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
            }
        } else {
            drawCompass = false;
        }
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
        postInvalidate();
    }

    public void setCurrent(Odv current) {
        this.current = current;
    }

    public void setTarget(Odv target) {
        this.target = target;
    }

    /**
     * postInvalidate schedules the redraw, so this can be called from any thread.
     */
    protected void update() {
        postInvalidate();
    }

}
