package com.ixvatro.common.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.ui.views.tutor.TutorPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows popups one after another. Tapping a page's text dismisses that popup and shows the next
 * page.
 */
public class TutorController {

    private Context context;

    List<TutorPopup> pages = new ArrayList<TutorPopup>();
    /**
     * -1 means no page has been shown yet, so the first showNextPage call shows page 0.
     */
    private int shownPageIndex = -1;

    public TutorController(Context context) {
        this.context = context;
    }

    /**
     * Adds a page to the lists of pages.
     *
     * @param view the view the page's popup is attached to
     * @param text the text to show
     * @throws java.lang.IllegalArgumentException if the given view is null.
     */
    public void addPage(View view, String text) {
        if (view == null) {
            throw new IllegalArgumentException("Don't give me null");
        }
        TutorPopup popup = new TutorPopup(view);
        TextView textView = new TextView(context != null ? context : view.getContext());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
                showNextPage();
            }
        });
        popup.addView(textView);
        pages.add(popup);
    }

    /**
     * Call once to start the sequence. Past the last page it calls stop, which clears all pages,
     * so the controller ends empty.
     */
    public void showNextPage() {
        if (shownPageIndex < pages.size() - 1) {
            pages.get(++shownPageIndex).show();
        } else {
            stop();
        }
    }

    protected void stop() {
        // Also drops the context reference along with the pages.
        context = null;
        pages.clear();
        shownPageIndex = -1;
    }
}
