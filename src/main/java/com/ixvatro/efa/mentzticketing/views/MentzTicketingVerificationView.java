/*
 * A fixed-size square view that holds a ticket ID. It measures itself at 330 dp per side whatever
 * the parent allows, and it draws only once an ID has been set. What it draws is the literal text
 * "Test" in black, not the ID itself.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class MentzTicketingVerificationView extends View {

    private DisplayMetrics displayMetrics;
    private String ticketID;

    public MentzTicketingVerificationView(Context context) {
        super(context);
        this.init();
    }

    public MentzTicketingVerificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public MentzTicketingVerificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        displayMetrics = getContext().getResources().getDisplayMetrics();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Nothing is drawn while ticketID is null, which it stays until setTicketID is called.
        if(this.ticketID != null) {
            Paint p = new Paint();
            p.setColor(Color.parseColor("#ff000000"));
            c.drawText("Test", 0, 0, p);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square view with a side length of 330dp
        int sideLength = (int) (displayMetrics.density * 330.0F);
        // Both measure specs are ignored. For example, a density of 2.0 gives 660 px for both
        // sides.
        setMeasuredDimension(sideLength, sideLength);
    }

    /**
     * Does not call invalidate, so a newly set ID affects drawing only at the next redraw.
     */
    public void setTicketID(String ticketID) {
        this.ticketID = ticketID;
    }
}
