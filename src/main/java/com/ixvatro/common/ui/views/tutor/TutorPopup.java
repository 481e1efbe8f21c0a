/*
 * Wraps a PopupWindow around a vertical LinearLayout: callers add views to the layout, then show
 * the window under the anchor and dismiss it when done. The window takes the size of its content.
 */
package com.ixvatro.common.ui.views.tutor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup of the tutorial, shown below the view it explains, on a dark background.
 */
public class TutorPopup {
    private final View anchor;
    private final LinearLayout content;
    private final PopupWindow window;

    public TutorPopup(View anchor) {
        this.anchor = anchor;
        content = new LinearLayout(anchor.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Sets 12 dp of padding on every side, converted to pixels with the screen density. For
        // example, a density of 2.0 gives 24 px.
        int padding = (int) (12 * anchor.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Alpha 220 of 255 leaves the dark grey background slightly see-through.
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 40, 40, 40)));
    }

    public void addView(View view) {
        // Views stack top to bottom in the order they are added.
        content.addView(view);
    }

    public void show() {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
