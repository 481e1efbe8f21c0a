/*
 * Drives an action bar made of an icon, a text field and a horizontal container of action views,
 * all looked up inside a parent view at construction. Actions are added with fixed-width layout
 * params, default padding and an optional separator, up to a cap on the container's child count.
 * The text field is disabled and plain by default. setTextEditable enables it with a watcher, a
 * hint and the background captured at construction. clear() undoes that, resets the icon and text,
 * and empties the container.
 */
package com.ixvatro.common.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

public class ActionBarController {
	private final View parent;
	/**
	 * The cap is checked once per call against all children, separators included, before the
	 * separator and action are added.
	 */
	private final int maxNumberOfActions = 5;

	private final ImageView imageView;
	private final TextView textView;
	private final LinearLayout actionContainer;
	private final Drawable defaultIcon;
	private Drawable textBackground;

	/**
	 * These defaults are applied only to actions that arrive with zero padding on all four sides,
	 * and only to actions added after a change.
	 */
	private int 	actionPaddingLeft = 10;
	private int 	actionPaddingTop = 1;
	private int 	actionPaddingRight = 10;
	private int 	actionPaddingBottom = 1;
	private int 	actionMarginRight = 5;
	private TextWatcher textWatcher;
	private String defaultText = "";


	/**
	 * The text view and action container may be absent from the parent, but the image view must
	 * exist, because its drawable is read unconditionally.
	 */
	public ActionBarController(View parent, int imageId, int textId, int actionContainerId) {
		this.parent = parent;

		imageView = (ImageView) parent.findViewById(imageId);
		textView = (TextView) parent.findViewById(textId);
		actionContainer = (LinearLayout) parent.findViewById(actionContainerId);
		if (textView != null) {
			textBackground = textView.getBackground();
			// Text and background are captured before clear() runs, because clear() strips the
			// background and overwrites the text; setTextEditable later restores the background,
			// and clear() restores this text.
			defaultText = textView.getText().toString();
		}
		defaultIcon = imageView.getDrawable();
		clear();
	}


	public boolean addAction(View action) {
		// Integer.MIN_VALUE selects the 70-pixel default width, and a separator is added before
		// the action.
		return addAction(action, Integer.MIN_VALUE, true);
	}


	/**
	 * This overload adds the view as it is, without background, padding or layout params, and adds
	 * no separator whatever the flag says.
	 */
	public boolean addAction(View action, boolean addSeperator) {
		if (actionContainer != null && actionContainer.getChildCount() < maxNumberOfActions) {
			actionContainer.addView(action);
			parent.requestLayout();
			return true;
		}
		return false;
	}


	public boolean addAction(View action, int layoutWidth, boolean addSeperator) {
		if (actionContainer != null && actionContainer.getChildCount() < maxNumberOfActions) {
			action.setBackgroundResource(R.drawable.action_bar_action_background);
			// Integer.MIN_VALUE selects the default width
			int actionWidth = layoutWidth > Integer.MIN_VALUE ? layoutWidth : 70;

			// Padding that the caller already set on any side is kept as it is.
			if (action.getPaddingLeft() == 0 && action.getPaddingRight() == 0 && action.getPaddingTop() == 0 && action.getPaddingBottom()== 0) {
				action.setPadding(actionPaddingLeft, actionPaddingTop, actionPaddingRight, actionPaddingBottom);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(actionWidth,
					LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;

			// The right margin spaces out actions only when no separator sits between them.
			if (!addSeperator) { // no seperator
				layoutParams.setMargins(0, 0, actionMarginRight, 0);
			}
			action.setLayoutParams(layoutParams);

			// The separator is 2 pixels wide and goes into the container before the action, so it
			// appears to the action's left.
			if (addSeperator) {
				ImageView separator = new ImageView(parent.getContext());
				separator.setImageResource(R.drawable.vertical_line);
				LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.WRAP_CONTENT);
				separatorLayoutParams.gravity = Gravity.CENTER;
				separator.setLayoutParams(separatorLayoutParams);
				actionContainer.addView(separator);
			}
			actionContainer.addView(action);
			parent.requestLayout();

			return true;
		}


		return false;
	}


	/**
	 * With no action container this returns before anything else, so the icon and text are left
	 * untouched as well.
	 */
	public void clear() {
		if (actionContainer == null) {
			return;
		}
		imageView.setImageDrawable(defaultIcon);

		// A watcher is only stored by setTextEditable, which uses the text view, so a stored
		// watcher implies the text view exists.
		if (textWatcher != null) {
			textView.removeTextChangedListener(textWatcher);
			textWatcher = null;
		}
		if (textView != null) {
			textView.setEnabled(false);
			textView.setHint(null);
			textView.setText(defaultText);
			textView.setBackgroundDrawable(null);
		}
		actionContainer.removeAllViews();
	}


	public int getActionCount() {
		return actionContainer == null ? 0 : actionContainer.getChildCount();
	}


	public String getDefaultText() {
		return defaultText;
	}

	public String getText() {
		return textView.getText().toString();
	}


	/**
	 * Asks each child, separators included, to lay itself out again without adding or removing
	 * views.
	 */
	public void refresh() {
		if (actionContainer == null) {
			return;
		}
		for (int i=0; i < actionContainer.getChildCount(); i++) {
			actionContainer.getChildAt(i).requestLayout();
		}
	}


	public void removeAction(View action) {
		if (actionContainer == null) {
			return;
		}
		actionContainer.removeView(action);
		parent.requestLayout();
	}


	public void setActionMargin(int margin) {
		actionMarginRight = margin;
	}

	public void setActionPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		actionPaddingLeft = paddingLeft;
		actionPaddingTop = paddingTop;
		actionPaddingRight = paddingRight;
		actionPaddingBottom = paddingBottom;
	}


	/**
	 * The new text is shown only on the next clear(); the current text is not changed.
	 */
	public void setDefaultText(String text) {
		defaultText = text;
	}


	public void setIcon(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}


	public void setIcon(Drawable drawable) {
		imageView.setImageDrawable(drawable);
	}


	public void setIcon(int resourceId) {
		imageView.setImageResource(resourceId);		
	}


	public void setText(String text) {
		textView.setText(text);
	}


	/**
	 * Replaces any earlier watcher, so at most one watcher from this class is attached at a time.
	 */
	public void setTextEditable(TextWatcher textWatcher, String hint) {
		if (textWatcher == null) {
			throw new IllegalArgumentException("The text watcher may not be null!");
		}
		textView.setEnabled(true);
		if (this.textWatcher != null) {
			textView.removeTextChangedListener(this.textWatcher);
		}
		this.textWatcher = textWatcher;
		// The text is emptied before the new watcher is attached, so the watcher is not told about
		// the old text being removed.
		setText(""); // removes old text
		textView.setHint(hint);
		textView.addTextChangedListener(textWatcher);
		textView.setBackgroundDrawable(textBackground);
	}


}
