package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button which displays the notification text as a floating
 * notification.
 */
public class NotificationButton  extends Button{
    /** The paint used for writing the notification on the image */
    private Paint paint;

    /** The paint used for displaying the notification background */
    private Paint backgroundPaint;

    /** The text which should be displayed */
    private String notificationText = "";

    /** Class constructor */
    public NotificationButton(Context context) {
        super(context);
        initPaint();
    }

    /** Class constructor */
    public NotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /** Class constructor */
    public NotificationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }
    /**
     * @return the notificationText
     */
    public String getNotificationText() {
        return notificationText;
    }

    /**
     *  Initializes the paint colors
     */
    protected void initPaint(){
        paint = new Paint();
        paint.setColor(Color.WHITE);
        // The button's text size is copied once, at construction.
        paint.setTextSize(getTextSize());
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.GRAY);
        backgroundPaint.setAntiAlias(true);
    }

    /**
     * Draws the notification text on a round background at the right side of the button.
     */
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // A null or empty text shows no badge.
        if(notificationText != null && notificationText.length() > 0){
            int textWidth = (int) paint.measureText(notificationText);
            int textHeight = (int) -paint.ascent();

            // Badge centre x. For example, width 200 and text width 20 give 180.
            int iconHorizontalOffset = (getWidth() - (textWidth/2)) - 10;

            // An oval 5 wider than the text on each side, spanning half to one and a half text
            // heights, plus 2.
            RectF rect = new RectF(iconHorizontalOffset - textWidth/2-5, textHeight - textHeight/2 -2, iconHorizontalOffset + textWidth/2+5, textHeight +textHeight/2 +2);
            canvas.drawArc(rect, 0, 360, true, backgroundPaint);

            // The baseline sits at one and a half text heights, inside the oval.
            canvas.drawText(notificationText, iconHorizontalOffset - textWidth/2, textHeight+ textHeight/2, paint);
        }
    }

    /**
     * @param notificationText
     * 		the notification text to set
     */
    public void setNotificationText(String notificationText) {
        // Nothing is redrawn here; the new text appears on the next draw.
        this.notificationText = notificationText;
    }
}
