/*
 * A full-width banner that starts off-screen to the left and slides sideways with animated x
 * offsets. The constructor reads the screen size first, then inflates the layout and sizes the
 * banner to one tenth of the screen height, placed three quarters of the way down. show() slides
 * in only the arrow button, or the whole banner when asked; the button then toggles between fully
 * open and peeking; hide() slides back by whichever amount matches the current state. isOpen
 * records which offset the next move has to undo.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.stuttgartjourneyplanner.R;

public class FloatingBannerView extends RelativeLayout {

    Context context;

    ImageView button;

    int height = 0;
    int width = 0;
    int buttonMargins = 0;

    boolean isOpen = false;
    boolean isShown = false;

    public FloatingBannerView(Context context) {
        super(context);
        this.context = context;
        initData();
        initLayout();
    }

    private void initData(){
        // 10dp as pixels; this gap is kept visible beside the button while the banner is peeking.
        buttonMargins = Math.round(UIHelper.convertDpToPixel(10, context));

        // The context must be an Activity, because it is cast to one to read the display size; any
        // other Context throws ClassCastException.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
    }

    private void initLayout() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.floating_banner, this);

        button = (ImageView)findViewById(R.id.floating_banner_button);

        RelativeLayout.LayoutParams localLayoutParams = (LayoutParams) this.getLayoutParams();
        if (localLayoutParams == null) {
            localLayoutParams =  new RelativeLayout.LayoutParams(width, height / 10);
        }
        else {
            localLayoutParams.height = height/10;
            localLayoutParams.width = width;
        }
        // Top margin of height minus a quarter; on a 1920px-high screen the banner starts at y =
        // 1440.
        localLayoutParams.setMargins(0, height - height / 4, 0, 0);
        this.setLayoutParams(localLayoutParams);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOpen();
            }
        });

        // Shifted one full screen width to the left, so the banner starts entirely off-screen
        // until show() moves it.
        this.setTranslationX(-width);
    }

    private void toggleOpen() {
        if(!isOpen) {
            // Opening adds what is still hidden: width 1080, button 90 and margin 30 give a
            // peeking offset of +120, and 1080 - 120 = 960 brings the total to +1080, cancelling
            // the initial -1080 translation.
            this.animate().xBy(width - (button.getMeasuredWidth() + buttonMargins));
            button.setImageResource(R.drawable.arrow_left);
        }
        else {
            this.animate().xBy(-(width - (button.getMeasuredWidth() + buttonMargins)));
            button.setImageResource(R.drawable.arrow_right);
        }

        isOpen = !isOpen;
    }

    public void show() {
        show(false);
    }

    public void show(boolean populateLayout) {
        int defaultButtonWidth = button.getMeasuredWidth();
        // The button may not be measured yet on the first show, so 30dp stands in as its width.
        if (defaultButtonWidth == 0)
            defaultButtonWidth = UIHelper.convertDpToPixelAsInt(30, context);

        if(populateLayout) {
            button.setImageResource(R.drawable.arrow_left);
            // A full width cancels the initial translation in one move, so the banner opens
            // directly.
            this.animate().xBy(width);
            isOpen = true;
        }
        else {
            button.setImageResource(R.drawable.arrow_right);
            this.animate().xBy(+(defaultButtonWidth + buttonMargins));
        }
    }

    public void hide() {
        if(isOpen){
            // Open means the whole width was added, so the whole width is taken back; otherwise
            // only the peeking part is.
            this.animate().xBy(-width);
        }
        else {
            this.animate().xBy(-(button.getMeasuredWidth() + buttonMargins));
        }
        isOpen = false;
    }
}
