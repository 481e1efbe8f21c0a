/*
 * Draws a vertical progress marker for one trip event. displayContent clears the owning layout,
 * builds a fresh CompanionProgressView, picks a Type from the event's action and from helper tests
 * on its neighbours, wires a click callback and adds the view. The inner view measures itself
 * against a 100 by 125 pixel preferred size. In onDraw it paints shapes for its type: a thick
 * coloured bar with white rings for vehicle segments, and black rings or dots with a dashed black
 * line for walking segments. The coloured paint takes the app's trip_event_progress_color resource
 * if present, red otherwise, or a colour passed to setCorporatePaintColor before displayContent;
 * init must run before displayContent because it sets context and params.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

/**
 * View shows a progress line for a particular TripEvent
 */
public class TripEventProgressView extends TripEventContentView {

    public enum Type {
        WALK_START, WALK_MIDDLE, WALK_END, PT_START, HERMES_PASSED_STOP_START, PT_END, PT_END_WITH_CONNECTION, PASSED_STOPS, PASSED_STOPS_START, PASSED_STOPS_END, TURN_INSTRUCTION, CONNECTION_98, CONNECTION_97
    }

    /**
     * Kept from init and used to construct each new progress view.
     */
    private Context context;
    /**
     * Shared by every progress view so it fills the layout it is added to.
     */
    private LinearLayout.LayoutParams params;
    /**
     * Replaced by a new instance on every displayContent call.
     */
    private CompanionProgressView progressView;
    /**
     * -1 means no custom colour was set; any other value is applied to each progress view built
     * afterwards.
     */
    private int customColor = -1;

    @Override
    public void init(LinearLayout theLayout, Context theContext) {
        // The base init runs first; the inherited layout that displayContent fills is not set
        // here.
        super.init(theLayout, theContext);
        this.context = theContext;
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
    }

    @Override
    public void displayContent(final TripEvent tripEvent) {
        // Each call rebuilds the content, so the layout holds one progress view at a time.
        layout.removeAllViews();

        // create the progress view and set its type
        progressView = new CompanionProgressView(context);
        // A colour stored through setCorporatePaintColor reaches only views built after it was
        // stored, not the one already shown.
        if (customColor != -1) {
            progressView.setCorporatePaintColor(customColor);
        }
        progressView.setLayoutParams(params);
        progressView.setFocusable(false);
        // Not focusable and hidden from accessibility services, so screen readers skip the
        // drawing.
        ViewCompat.setImportantForAccessibility(progressView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // first element
        if (isFirstEvent(tripEvent)) {

            // For the first event only WALK and ENTER_VEHICLE get a type; any other action leaves
            // type null and onDraw paints nothing.
            if (tripEvent.getAction() == TripEvent.Action.WALK) {
                progressView.setType(Type.WALK_START);
            } else if (tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE) {
                progressView.setType(Type.PT_START);
            }
        } else {
            // The first test that matches wins. For example, an EXIT_VEHICLE followed by an
            // ENTER_VEHICLE gets PT_END_WITH_CONNECTION only if isWalkAfterPT and
            // isPTBeforeReachDestination both returned false.
            if (tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE) {
                progressView.setType(Type.PT_START);
            } else if (isWalkAfterPT(tripEvent)) {
                //Walking View is not alone and below a PT
                progressView.setType(Type.WALK_MIDDLE);

            } else if (isPTBeforeReachDestination(tripEvent)) {
                progressView.setType(Type.PT_END);
            } else if (tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE && tripEvent.getSuccessor() != null && tripEvent.getSuccessor().getAction() == TripEvent.Action.ENTER_VEHICLE) {
                // Exit directly followed by a boarding: the end circle plus a dashed line leading
                // down to the next leg.
                progressView.setType(Type.PT_END_WITH_CONNECTION);
            } else if (tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE) {
                // Any other vehicle exit closes the coloured bar with a circle and nothing below
                // it.
                progressView.setType(Type.PT_END);
            } else if (isWalkBeforeReachDestination(tripEvent)) {
                // last item walked
                progressView.setType(Type.WALK_END);
            } else if (tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP) {
                progressView.setType(Type.PASSED_STOPS);
            } else if (tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_START) {
                progressView.setType(Type.PASSED_STOPS_START);
            } else if (tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_END) {
                progressView.setType(Type.PASSED_STOPS_END);
            } else if (tripEvent.isTurnInstruction() && tripEvent.getAction() != TripEvent.Action.WALK_ARRIVE) {
                progressView.setType(Type.TURN_INSTRUCTION);
            } else if (tripEvent.getAction() == TripEvent.Action.WALK) {
                // A walk that is not the first event and matched no test above is drawn like the
                // starting walk.
                progressView.setType(Type.WALK_START);
            } else if (tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_97) {
                progressView.setType(Type.CONNECTION_97);
            } else if (tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_98) {
                progressView.setType(Type.CONNECTION_98);

            }
        }
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickListener is read at click time, so a listener set after displayContent
                // still receives the event.
                if (clickListener != null) {
                    clickListener.progressViewClicked(tripEvent);
                }
            }
        });
        layout.addView(progressView);
    }

    /**
     * Returns a bare view, without customColor, params or a type applied.
     */
    public CompanionProgressView getNewProgressViewInstance(Context context) {
        return new CompanionProgressView(context);
    }

    public void setCorporatePaintColor(int color) {
        // Only stored; the colour is used from the next displayContent call on.
        customColor = color;
    }

    public class CompanionProgressView extends View {

        /**
         * Null until setType is called; onDraw paints nothing for null or for a type without a
         * branch.
         */
        private Type type;
        /**
         * The dp-based sizes are converted once at construction with this view's display density;
         * desiredWidth and desiredHeight are raw pixels.
         */
        int padding = UIHelper.convertDpToPixelAsInt(2.5F, getContext()); //make padding relative to density
        private Paint circlePaint;
        private Paint corporatePaint;
        private Paint walkDashedPaint;
        /**
         * The pattern alternates on and off lengths, and DashPathEffect takes an even-length array
         * of at least two entries.
         */
        private DashPathEffect effects;
        private int circleStrokeWidth = UIHelper.convertDpToPixelAsInt(2.5F, getContext()); //make stroke width relative to density
        private int lineStrokeWidth = UIHelper.convertDpToPixelAsInt(1.0F, getContext()); //make line stroke width relative to density
        private int lineDashOn = UIHelper.convertDpToPixelAsInt(10F, getContext()); //make dash width relative to density
        private int lineDashOff = UIHelper.convertDpToPixelAsInt(3.75F, getContext()); //make dash width relative to density
        private int desiredWidth = 100;
        private int desiredHeight = 125;

        public CompanionProgressView(Context context) {
            super(context);
            init();
        }

        public CompanionProgressView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public CompanionProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }


        public void setType(Type type) {
            this.type = type;
        }

        private void init() {
            //software layer type for the custom dashed line
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            corporatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The colour is looked up by name at runtime, so an app can supply it in its own
            // resources; an identifier of 0 means the resource is absent.
            int corporateProgressColorId = getResources().getIdentifier("trip_event_progress_color", "color", getContext().getPackageName());
            if (corporateProgressColorId > 0) {
                corporatePaint.setColor(getResources().getColor(corporateProgressColorId));
            } else {
                corporatePaint.setColor(Color.RED);
            }
            corporatePaint.setStyle(Paint.Style.FILL);
            // Lengths are in pixels; at density 4 this is 40 on and 15 off.
            float[] dashes = {lineDashOn, lineDashOff, lineDashOn, lineDashOff};
            effects = new DashPathEffect(dashes, 0);
            walkDashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            walkDashedPaint.setColor(Color.BLACK);
            walkDashedPaint.setStyle(Paint.Style.FILL);
            walkDashedPaint.setStrokeWidth(lineStrokeWidth);
            walkDashedPaint.setPathEffect(effects);
            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(Color.BLACK);
            // As a stroke paint, drawCircle gives a ring circleStrokeWidth wide; onDraw sets its
            // colour for each type before drawing.
            circlePaint.setStrokeWidth(circleStrokeWidth);
            circlePaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width and height are resolved the same way. For example, an AT_MOST limit of 80
            // gives min(100, 80) = 80, while UNSPECIFIED gives the desired 100.
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int width;
            int height;

            //Measure Width
            if (widthMode == MeasureSpec.EXACTLY) {
                //Must be this size
                width = widthSize;
            } else if (widthMode == MeasureSpec.AT_MOST) {
                //Can't be bigger than...
                width = Math.min(desiredWidth, widthSize);
            } else {
                //Be whatever you want
                width = desiredWidth;
            }

            //Measure Height
            if (heightMode == MeasureSpec.EXACTLY) {
                //Must be this size
                height = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                //Can't be bigger than...
                height = Math.min(desiredHeight, heightSize);
            } else {
                //Be whatever you want
                height = desiredHeight;
            }

            //MUST CALL THIS
            setMeasuredDimension(width, height);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Despite their names, viewWidth and viewHeight are half sizes, i.e. the centre
            // coordinates.
            float viewWidth = getMeasuredWidth() / 2f;
            float viewHeight = getMeasuredHeight() / 2f;
            float radius;
            // calculate the radius from the width or height.
            if (viewWidth > viewHeight) {
                radius = viewHeight - padding;
            } else {
                radius = viewWidth - padding;
            }

            if (type == Type.PT_START) {
                //Paint the filled circle
                circlePaint.setColor(Color.WHITE);
                // The centre y equals the centre x, so the circle sits in the top square whatever
                // the height; with the numbers above it spans y 5 to 95.
                canvas.drawCircle(viewWidth, viewWidth, radius, corporatePaint);
                //Paint the line from the middle of the circle to the bottom
                canvas.drawRect(padding, viewWidth, getMeasuredWidth() - padding, getMeasuredHeight(), corporatePaint);
                // The white ring is painted last so it sits on top of both the circle and the bar.
                canvas.drawCircle(viewWidth, viewWidth, radius / 2, circlePaint);

            } else if (type == Type.HERMES_PASSED_STOP_START) {
                circlePaint.setColor(Color.WHITE);

                //Paint the line between the top and bottom circles
                canvas.drawRect(padding, radius, getMeasuredWidth() - padding, getMeasuredHeight() - viewWidth, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius / 2, circlePaint);
                //draw circles bottom
                canvas.drawCircle(viewWidth, getMeasuredHeight() - padding - radius, radius, corporatePaint);
                canvas.drawCircle(viewWidth, getMeasuredHeight() - padding - radius, radius / 2, circlePaint);
            } else if (type == Type.CONNECTION_97) {
                circlePaint.setColor(Color.WHITE);

                //Paint the line from top to bottom
                canvas.drawRect(padding, 0, getMeasuredWidth() - padding, getMeasuredHeight(), corporatePaint);
                canvas.drawCircle(viewWidth, viewWidth, radius / 2, circlePaint);
            } else if (type == Type.CONNECTION_98) {
                circlePaint.setColor(Color.WHITE);

                //Paint the line from top to the circle
                canvas.drawRect(padding, 0, getMeasuredWidth() - padding, radius + padding, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius / 2, circlePaint);
                //add bottom line
                canvas.drawLine(viewWidth, radius * 2 + padding * 2, viewWidth, getMeasuredHeight() - padding, walkDashedPaint);
            } else if (type == Type.WALK_START) {

                circlePaint.setColor(Color.BLACK);
                // A black ring of half radius, shifted down by the line stroke width; radius 45,
                // padding 5 and stroke 2 give centre y 29.5, and the dashed line below starts at
                // 45 + 7·2 = 59.
                canvas.drawCircle(viewWidth, lineStrokeWidth + radius / 2 + padding, radius / 2, circlePaint);
                //START POINT IS MORE BOTTOM BECAUSE DRAWING CIRCLE INCLUDE LINE STROKE WIDTH.
                canvas.drawLine(viewWidth, radius + (padding + lineStrokeWidth) * 2, viewWidth, getMeasuredHeight(), walkDashedPaint);

            } else if (type == Type.WALK_MIDDLE) {
                circlePaint.setColor(Color.WHITE);

                //Paint the line from top to the circle
                canvas.drawRect(padding, 0, getMeasuredWidth() - padding, radius + padding, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius / 2, circlePaint);
                //add bottom line
                canvas.drawLine(viewWidth, radius * 2 + padding * 2, viewWidth, getMeasuredHeight() - padding, walkDashedPaint);
            } else if (type == Type.WALK_END) {
                circlePaint.setColor(Color.BLACK);
                // A ring with no line below it, ending the walking segment.
                canvas.drawCircle(viewWidth, lineStrokeWidth + radius / 2 + padding, radius / 2, circlePaint);
            } else if (type == Type.TURN_INSTRUCTION) {
                circlePaint.setColor(Color.BLACK);
                // From here on this paint stays FILL, because only init sets STROKE.
                circlePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(viewWidth, padding + lineStrokeWidth + radius / 2, radius / 2, circlePaint);
                //START POINT IS MORE BOTTOM BECAUSE DRAWING CIRCLE INCLUDE LINE STROKE WIDTH.
                canvas.drawLine(viewWidth, radius + (padding + lineStrokeWidth) * 2, viewWidth, getMeasuredHeight(), walkDashedPaint);
            } else if (type == Type.PASSED_STOPS) {
                circlePaint.setColor(Color.WHITE);
                circlePaint.setStyle(Paint.Style.FILL);
                //Paint the line from top to bottom
                canvas.drawRect(padding, 0, getMeasuredWidth() - padding, getMeasuredHeight(), corporatePaint);
                // Padding 5 gives (int) 7.5 = 7, so the white dot's centre is at 7 + 22.5 = 29.5
                // on a full-height bar.
                canvas.drawCircle(viewWidth, (int)(padding*1.5) + radius / 2, radius / 2, circlePaint);
            } else if (type == Type.PASSED_STOPS_START) {
                circlePaint.setColor(Color.WHITE);

                // Drawn the same way as PT_START: circle in the top square, bar down to the
                // bottom, white ring on top.
                canvas.drawCircle(viewWidth, viewWidth, radius, corporatePaint);
                //Paint the line from the middle of the circle to the bottom
                canvas.drawRect(padding, viewWidth, getMeasuredWidth() - padding, getMeasuredHeight(), corporatePaint);
                canvas.drawCircle(viewWidth, viewWidth, radius / 2, circlePaint);
            } else if (type == Type.PASSED_STOPS_END) {
                circlePaint.setColor(Color.WHITE);
                //Paint the line from top to the middle of the circle
                canvas.drawRect(padding, 0, getMeasuredWidth() - padding, getMeasuredHeight() - viewWidth, corporatePaint);
                canvas.drawCircle(viewWidth, getMeasuredHeight() - viewWidth, radius, corporatePaint);
                canvas.drawCircle(viewWidth, getMeasuredHeight() - viewWidth, radius / 2, circlePaint);
            } else if (type == Type.PT_END) {
                circlePaint.setColor(Color.WHITE);
                //Paint the line from top to the circle
                canvas.drawRect(padding, 0, getMeasuredWidth() - padding, radius + padding, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius / 2, circlePaint);

            } else if (type == Type.PT_END_WITH_CONNECTION) {
                circlePaint.setColor(Color.WHITE);

                //Paint the line from top to the circle
                canvas.drawRect(padding, 0, getMeasuredWidth() - padding, radius + padding, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius, corporatePaint);
                canvas.drawCircle(viewWidth, radius + padding, radius / 2, circlePaint);
                //add bottom line
                canvas.drawLine(viewWidth, radius * 2 + padding * 2, viewWidth, getMeasuredHeight() - padding, walkDashedPaint);
            }
        }

        public int getCircleStrokeWidth() {
            return circleStrokeWidth;
        }

        /**
         * The paint is updated as well; the change shows on the next draw.
         */
        public void setCircleStrokeWidth(int circleStrokeWidth) {
            this.circleStrokeWidth = circleStrokeWidth;
            circlePaint.setStrokeWidth(circleStrokeWidth);
        }

        public int getLineStrokeWidth() {
            return lineStrokeWidth;
        }

        public void setLineStrokeWidth(int lineStrokeWidth) {
            this.lineStrokeWidth = lineStrokeWidth;
            walkDashedPaint.setStrokeWidth(lineStrokeWidth);
        }

        public int getLineDashOn() {
            return lineDashOn;
        }

        /**
         * The dash effect is rebuilt because DashPathEffect fixes its intervals when it is
         * constructed.
         */
        public void setLineDashOn(int lineDashOn) {
            this.lineDashOn = lineDashOn;
            updateDashEffect();
        }

        public int getLineDashOff() {
            return lineDashOff;
        }

        public void setLineDashOff(int lineDashOff) {
            this.lineDashOff = lineDashOff;
            updateDashEffect();
        }

        /**
         * Recreates the effect from the current on and off lengths and puts it on the walking
         * paint.
         */
        private void updateDashEffect() {
            float[] dashes = {lineDashOn, lineDashOff, lineDashOn, lineDashOff};
            effects = new DashPathEffect(dashes, 0);
            walkDashedPaint.setPathEffect(effects);
        }

        public int getPadding() {
            return padding;
        }

        public void setPadding(int padding) {
            // Only the inset used by onDraw changes.
            this.padding = padding;
        }

        public int getDesiredWidth() {
            return desiredWidth;
        }

        public void setDesiredWidth(int desiredWidth) {
            // Used by onMeasure whenever the width mode is not EXACTLY.
            this.desiredWidth = desiredWidth;
        }

        public int getDesiredHeight() {
            return desiredHeight;
        }

        public void setDesiredHeight(int desiredHeight) {
            this.desiredHeight = desiredHeight;
        }

        public void setCorporatePaintColor(int color) {
            // Sets the paint directly, overriding the resource colour or the red default.
            this.corporatePaint.setColor(color);
        }
    }
}
