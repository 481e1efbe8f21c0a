package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;

/**
 * This view will add functionality to EditText views.
 * They can set action drawables that will appear at the side of the text field.
 */
public class ExtendedEditText extends EditText {
    /** Initial value of left drawable */
    private int leftDrawable = 0;

    /** Initial value of right drawable */
    private int rightDrawable = 0;

    /** Image for clearing text */
    private Bitmap clearImage;
    /**
     * In action mode the side icon runs the action instead of clearing the text.
     */
    private boolean isActionShown;

    /**
     * Initializes a new ExtendedEditText.
     * @param context - Context to use.
     */
    public ExtendedEditText(Context context) {
        super(context);
        init();
    }

    /**
     * Initializes a new ExtendedEditText.
     * @param context - Context to use.
     * @param attrs - List of attributes which should be applied.
     */
    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Initializes a new ExtendedEditText.
     * @param context - Context to use.
     * @param attrs - Set of Attributes to apply to the view.
     * @param defStyle Default style to apply to this view.
     */
    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * This method can be used for detecting if the user has touched an action element.
     * If this return "true", parent views can interrupt the default event handling and
     * call the action for this view.
     *
     * @param event The motion event to be dispatched.
     * @return true if the event was handled by the view, false otherwise.
     */
    public boolean beforeTouchEvent(MotionEvent event) {

        if(!isActionShown){ // do not handle events for the normal mode
            return false;
        }

        // Raw pixels from MotionEvent.getX, measured from the icon's edge of the view.
        final int actionIconTouchableFrame = 70;  // this field defines the touchable area for the action icon
        // In right-to-left layouts the icon is drawn on the left, so the hit zone is mirrored.
        if (
                (AppConfig.getInstance().Layout_RTL && event.getX() < actionIconTouchableFrame)
				||
				(!AppConfig.getInstance().Layout_RTL && event.getX() > getWidth() - actionIconTouchableFrame)
				)  // if this statement is fulfilled, the action icon was pressed
        {
            // The action runs only on ACTION_DOWN. All events inside the zone still return true,
            // so the move and up events of that touch are claimed too.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // run the action
                if (action == null) {
                    return false;
                }
                action.run();
                postInvalidate();
            }
            // indicate that the event has been handled
            return true;
        } else {
            // event not handled
            return false;
        }
    }

    /**
     * Initiates the view.
     */
    protected void init() {
    	// Only the width of this image is used, to size the touch zone for clearing.
    	clearImage = ImageHelper.getBitmap(this.getContext(), "textbox_clear");
        updateDrawables();

        // The clear icon depends on the text being non-empty, so every edit refreshes it.
        addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                updateDrawables();
            }
        });
    }

    /**
     * Update icon when focus changes.
     * @param focused Indicates if the view is now focused.
     * @param direction The direction focus has moved when requestFocus() is called to give this view focus. Values are View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT, or 0 for not applicable.
     * @param previouslyFocusedRect The rectangle of the view that had focus prior in this View's coordinate system.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The clear icon is shown only while focused, so a focus change refreshes it.
        updateDrawables();
    }

    /**
     * Touch event clears the text if the touch happens on the x-image.
     * @param event Event which occurred.
     * @return Indicates if the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int clearImageMargin = 20;
        // For example, an image 48 wide in a view 500 wide makes x above 432 the clear zone in
        // left-to-right layouts.
        if (
				(AppConfig.getInstance().Layout_RTL && event.getX() < clearImage.getWidth())
                ||
                (!AppConfig.getInstance().Layout_RTL && event.getX() > getWidth() - clearImage.getWidth() - clearImageMargin)) {
            // In action mode the icon zone is consumed here without clearing; the action itself
            // runs through beforeTouchEvent.
            if(isActionShown){
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN && hasFocus()) {
                this.setText("");
            }
        } else {
            // Any touch outside the icon zone leaves action mode and brings back the clear icon.
            setActionShown(false);
        }

        postInvalidate();

        return super.onTouchEvent(event);
    }

    /** The drawable to use as image for this actions. */
    private int actionDrawable;

    /** The action to run when this action was called. */
    private java.lang.Runnable action;

    /**
     * This method can be used to set the icon and the action for this ExtendedEditText.
     * Note that you can not set an action-icon by XML.
     *
     * @param icon - Drawable, to use as icon. (e.g. R.drawable.clock), or -1 for none
     * @param action - Action to run when clicking the icon
     */
    public void setAction(int icon, java.lang.Runnable action) {
        this.actionDrawable = icon;
        this.action = action;

        // An icon of -1 switches action mode off, but the action is still stored.
        if (this.actionDrawable != -1) {
            setActionShown(true);
        } else {
            setActionShown(false);
        }
    }

    /**
     * Calling this method will toggle between action mode and text edit mode.
     * If the action-drawable was set before the displayed drawable will be switched to it.
     * Otherwise the x-icon is shown while the view is focused and not empty.
     *
     * @param show - Toggles the view's action mode.
     */
    public void setActionShown(boolean show) {
        this.isActionShown = show;
        updateDrawables();
    }

    /**
     * Updates the drawables on the left and the right side of the element.
     */
    protected void updateDrawables() {
        // Reset on every call so an icon that no longer applies is removed. A resource id of 0
        // means no drawable.
        leftDrawable = 0;
        rightDrawable = 0;

        if (isActionShown && actionDrawable != -1) {
            if (AppConfig.getInstance().Layout_RTL) {
                leftDrawable = actionDrawable;
            } else {
                rightDrawable = actionDrawable;
            }
        } else {
            if (hasFocus() && this.getText().length() > 0) {
                if (AppConfig.getInstance().Layout_RTL) {
                    leftDrawable = R.drawable.textbox_clear;
                } else {
                    rightDrawable = R.drawable.textbox_clear;
                }
            }
        }

        this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, rightDrawable, 0);
    }
}
