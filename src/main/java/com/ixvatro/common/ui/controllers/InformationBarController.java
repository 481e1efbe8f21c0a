/*
 * Shows a list of messages inside a LinearLayout given to setView. An empty list clears the
 * container and a single message is shown alone. Several messages show either as a collapsed row
 * (the first message plus a count badge) or as an expanded column (a close handle above all
 * messages, newest first). Every add or remove calls updateViews, which rebuilds the container on
 * the UI thread. setView must run before the first update, because the rebuild uses the container,
 * badge and handle that it creates.
 */
package com.ixvatro.common.ui.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class InformationBarController {

    Activity activity = null;

    ImageView handleView;

    /**
     * Set to true by tapping the count badge and to false by tapping the handle; removals do not
     * reset it, so the last chosen mode returns whenever two or more messages remain.
     */
    boolean isExpanded = false;

    /**
     * Kept in insertion order; index 0 is the message shown in single and collapsed modes.
     */
    List<View> messages = new ArrayList<View>();

    LinearLayout messagesContainer = null;

    private final int textColor = Color.WHITE;

    /**
     * Read as sp by TextView.setTextSize(float).
     */
    private final int textSize = 18;

    TextView numberOfMessagesView = null;

    public InformationBarController(Activity activity) {
        super();
        this.activity = activity;
    }

    public void addMessage(View view) {
        messages.add(view);
        updateViews();
    }

    public void addMessage(final String text) {
        final TextView view = new TextView(activity);
        view.setTextColor(textColor);
        view.setTextSize(textSize);
        view.setText(text);
        view.setPadding(10,10,10,10);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The weight only shares space in the horizontal collapsed row, where the count badge sits
        // beside the message.
        params.weight = 0.9f;
        view.setLayoutParams(params);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a text message removes it and rebuilds without animation.
                removeMessage(view);
            }
        };
        view.setOnClickListener(listener);
        addMessage(view);
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public void removeMessage(View view) {
        messages.remove(view);
        updateViews(false);
    }

    public void setView(View view) {
        // The view must be a LinearLayout or this cast throws ClassCastException. The badge and
        // handle are built once here and re-added on every rebuild; their sizes are in pixels.
        messagesContainer = (LinearLayout) view;

        numberOfMessagesView = new TextView(activity);
        numberOfMessagesView.setTextSize(12);
        numberOfMessagesView.setTextColor(Color.WHITE);
        numberOfMessagesView.setBackgroundResource(R.drawable.messages_background);
        numberOfMessagesView.setGravity(Gravity.CENTER);
        numberOfMessagesView.setMaxHeight(20);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                isExpanded = true;
                updateViews();
            }
        };
        numberOfMessagesView.setOnClickListener(listener);

        handleView = new ImageView(activity);
        handleView.setMaxWidth(48);
        handleView.setMaxHeight(48);
        handleView.setMinimumHeight(48);
        handleView.setMinimumWidth(48);
        handleView.setScaleType(ScaleType.CENTER_INSIDE);
        handleView.setBackgroundResource(R.drawable.informationbar_handle);
        listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                isExpanded = false;
                updateViews();
            }
        };
        handleView.setOnClickListener(listener);

    }

    private void showEmptyRow() {
        // Visibility is left unchanged; the container is just emptied.
        messagesContainer.removeAllViews();
    }

    private void showMultipleRows() {
        // The same message views are re-added on every rebuild, and clearing first detaches them,
        // because addView throws for a child that still has a parent.
        messagesContainer.removeAllViews();
        messagesContainer.setVisibility(View.VISIBLE);
        if (isExpanded == true) {
            messagesContainer.setOrientation(LinearLayout.VERTICAL);
            messagesContainer.addView(handleView);
            // Walks backwards so the newest message sits right under the handle; collapsed, three
            // messages show message 0 with the badge "3".
            for (int index= messages.size()-1; index >=0; index--) {
                View view = messages.get(index);
                messagesContainer.addView(view);
            }
        } else {
            messagesContainer.setOrientation(LinearLayout.HORIZONTAL);
            numberOfMessagesView.setText(""+messages.size());
            messagesContainer.addView(messages.get(0));
            messagesContainer.addView(numberOfMessagesView);
        }
    }

    private void showSingleRow(boolean animate) {
        messagesContainer.removeAllViews();
        messagesContainer.setOrientation(LinearLayout.VERTICAL);
        messagesContainer.setVisibility(View.VISIBLE);

        if(animate){
            // grow from bottom
            Animation anGrowFromBottom = AnimationUtils.loadAnimation(activity, R.anim.grow_from_bottom);
            messagesContainer.startAnimation(anGrowFromBottom);
        }

        // In full-screen mode the container gets RelativeLayout params, which suits only a
        // RelativeLayout parent, and the message fills it; these params stay on the container for
        // later rebuilds.
        if(AppConfig.getInstance().MessageOfTheDay_FullScreen){
            RelativeLayout.LayoutParams lpMessagesContainer =
                    new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            messagesContainer.setLayoutParams(lpMessagesContainer);
            LinearLayout.LayoutParams lpMessage =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            messagesContainer.addView(messages.get(0),lpMessage);
        }else{
            messagesContainer.addView(messages.get(0));
        }
    }

    private void updateViews() {
        updateViews(true);
    }

    private void updateViews(final boolean animate) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The size checks run inside the Runnable, so they see the list as it is when the
                // UI thread runs it, not as it was when updateViews was called.
                if (messages.size()==0) {
                    showEmptyRow();
                }
                if (messages.size()==1) {
                    showSingleRow(animate);
                } else if (messages.size()>1) {
                    showMultipleRows();
                }
                messagesContainer.invalidate();
            }
        });
    }

}
