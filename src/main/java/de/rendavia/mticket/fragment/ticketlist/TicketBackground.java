/*
 * Paints a blurred, ticket-shaped shadow bitmap behind the children of a RelativeLayout. Shadow
 * sizes come from styled attributes: init sets up the paint and derives the side margins and the
 * blur radius from the top margin. createAssest then builds a bitmap and canvas, traces the
 * outline path, and blurs the result with RenderScript. It runs on init and again on every size
 * change; onDraw only blits the finished bitmap.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import de.rentero.mobile.android.R;

/**
 * A custom implementation of a RelativeLayout view that draws a blurred shadow
 * in the shape of a ticket with a scallop cut out on the left side.
 * <p>
 * The drawing is implemented by using a canvas to draw a path (see below).
 */
public class TicketBackground extends RelativeLayout {
    private static final String TAG = "TicketBackground";

    // Radius of the scallop, scaled by the display density
    private static final float SCALLOP_RADIUS_PX = 16.5f;

    /**
     * The SRC_IN filter with black turns anything drawn into black coverage. The alpha of 51 out
     * of 255 makes the shadow about 20 percent opaque.
     */
    private Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mScallopRadiusScaled;
    /**
     * Set equal to the top margin in init. The blur is only applied as configured when the value
     * lies between 1 and 25.
     */
    private int mShadowBlurRadius = 0;
    private Path mPath;
    private Canvas mCanvas;
    private Bitmap mShadow;

    // Size of the shadow frame
    private int mTopMargin = 0;
    private int mLeftMargin = 0;
    private int mRightMargin = 0;
    private int mBottomMargin = 0;
    private int mStatusAreaHeight;

    /**
     * Without attributes every margin stays 0. The blur radius is then 0, and generateShadow logs
     * its error branch.
     */
    public TicketBackground(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; this call makes onDraw run so the shadow gets
        // painted.
        setWillNotDraw(false);
        init();
    }

    public TicketBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.eos_ms_TicketBackground, 0, 0);
        try {
            // getDimension returns pixels, falling back to 1 when the attribute is unset; the int
            // cast truncates fractions.
            mTopMargin = (int) (a.getDimension(R.styleable.eos_ms_TicketBackground_eos_ms_cardShadowWidth, 1));
            mBottomMargin = (int) (a.getDimension(R.styleable.eos_ms_TicketBackground_eos_ms_cardShadowBottom, 1));
            mStatusAreaHeight = (int) (a.getDimension(R.styleable.eos_ms_TicketBackground_eos_ms_statusAreaHeight, 1));
        } finally {
            a.recycle();
        }
        init();
    }

    public void init() {
        mShadowPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
        mShadowPaint.setAlpha(51);
        // Render this view in a software layer
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Left and right use the top margin's width, so three sides share one shadow width.
        mRightMargin = mLeftMargin = mTopMargin;
        // With a display density of 2.0, the radius is 16.5 times 2, which is 33 px.
        mScallopRadiusScaled = (int) (SCALLOP_RADIUS_PX * getContext().getResources().getDisplayMetrics().density);


        // Keep these last to set according sizes
        mShadowBlurRadius = mTopMargin;
        // When called from a constructor the size is still 0, so createCanvas makes no bitmap and
        // generateShadow does nothing until onSizeChanged.
        createAssest();
    }

    public void createAssest() {
        createCanvas();
        drawPath();
        generateShadow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change allocates a new bitmap of the new size and redraws and blurs it from
        // scratch.
        createAssest();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShadow != null) {
            // Draw shadow for the ticket
            canvas.drawBitmap(mShadow, 0, 0, null);
        }
    }

    private void createCanvas() {
        // getWidth() is set after a call to onSizeChanged();
        int w = getWidth();
        int h = getHeight();
        // Skips allocation for a zero width or height, leaving any earlier bitmap and canvas in
        // place.
        if ((w * h) > 0) {
            // ALPHA_8 stores only coverage, which matches the single-channel U8 element used by
            // the blur.
            mShadow = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            mCanvas = new Canvas(mShadow);
        }
    }

    private void drawPath() {
        // Example: a top margin of 12 gives leftSpreed 4 and rightSpreed 8. left is then 8, right
        // is width minus 8, and bottom is height minus the bottom margin plus 8.
        float leftSpreed = mTopMargin / 3.f;
        float rightSpreed = mTopMargin / 1.5f;

        float top = mTopMargin - 0;
        float left = mLeftMargin - leftSpreed;

        int ticketHeight = getHeight() - mStatusAreaHeight;

        // Example: height 200, status area 40 and top and bottom margins of 12 give ticketHeight
        // 136. center is 12 + 68 = 80, so with radius 33 the scallop spans from 55 to 121.
        ticketHeight = ticketHeight - mTopMargin - mBottomMargin;
        float right = getWidth() - mRightMargin + leftSpreed;
        float center = mTopMargin + ticketHeight / 2.0f;
        float centerUp = center - mScallopRadiusScaled + rightSpreed;
        float centerDown = center + (mScallopRadiusScaled + rightSpreed) - 0;
        float bottom = getHeight() - mBottomMargin + rightSpreed;

        mPath = new Path();
        mPath.reset();
        mPath.moveTo(left, top);
        mPath.lineTo(right, top);
        mPath.lineTo(right, bottom);
        mPath.lineTo(left, bottom);
        mPath.lineTo(left, centerDown);
        // The oval is centered on the left edge. Starting at its bottom (90 degrees) and sweeping
        // -180 degrees runs through its right side, so the arc bites into the ticket. Because
        // forceMoveTo is false, the arc joins the preceding line.
        mPath.arcTo(new RectF(
                (int) (left - mScallopRadiusScaled),
                (int) (centerUp),
                (int) (left + mScallopRadiusScaled),
                (int) (centerDown)),
                90, -180, false);
        mPath.lineTo(left, top);

        mPath.close();
    }

    private void generateShadow() {
        if (mCanvas != null) {
            // Prepare mShadow
            mCanvas.drawPath(mPath, mShadowPaint);

            // Blur mShadow
            RenderScript rs = RenderScript.create(getContext());
            ScriptIntrinsicBlur scriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8(rs));

            Allocation inputAllocation = Allocation.createFromBitmap(rs, mShadow);
            Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());

            // Outside 1 to 25, setRadius is never called; the error is logged and the script blurs
            // with its own default radius.
            if (mShadowBlurRadius > 0 && mShadowBlurRadius <= 25) {
                scriptBlur.setRadius(mShadowBlurRadius);
            } else {
                Log.e(TAG, "generateShadow() ERROR: something is wrong with mShadowBlurRadius " + mShadowBlurRadius);
            }

            scriptBlur.setInput(inputAllocation);
            scriptBlur.forEach(outputAllocation);

            // Writes the blurred pixels back into mShadow, the same bitmap that onDraw later
            // paints.
            outputAllocation.copyTo(mShadow);

            // Releases the allocations, the script and the context in this order, since none of
            // them is reused after this call.
            inputAllocation.destroy();
            outputAllocation.destroy();
            scriptBlur.destroy();
            rs.destroy();
        }
    }
}
