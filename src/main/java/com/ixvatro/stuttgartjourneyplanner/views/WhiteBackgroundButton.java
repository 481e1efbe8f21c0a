/*
 * Compound white-background button: a RelativeLayout that inflates a layout into itself and fills
 * its child views through setters. Each child view is looked up by id on first use and cached in a
 * field. The text getters read whatever view their matching setter has already cached.
 * setBackgroundLayout replaces the inflated children with another layout.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.stuttgartjourneyplanner.R;

public class WhiteBackgroundButton extends RelativeLayout {

	/**
	 * Child views, found by id on first use and kept; each is null until its setter or lazy getter
	 * runs.
	 */
	TextView boldTitle;
	TextView title;
	TextView centerTitle;
	TextView centerLeftTitle;
	ImageView icon;
	ImageView rightIcon;
	TextView lightMiddleText;
	TextView lightRightText;
	TextView subtitle;
	View rootView;
	CheckBox rightCheckBox;

	/**
	 * All three constructors inflate the same default layout, so a button built from XML or from
	 * code starts with the same children.
	 */
	public WhiteBackgroundButton(Context context) {
		super(context);
		init(context, R.layout.button_white_background);
	}

	public WhiteBackgroundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, R.layout.button_white_background);
	}

	public WhiteBackgroundButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, R.layout.button_white_background);
	}

	public String getBoldTitle() {
		// Reads the view cached by setBoldTitle, the only place the bold title is looked up.
		return boldTitle.getText().toString();
	}

	public String getLightMiddleText() {
		// Like getBoldTitle, this relies on setLightMiddleText having cached the view.
		return this.lightMiddleText.getText().toString();
	}

	public String getLightRightText() {
		return this.lightRightText.getText().toString();
	}

	public TextView getLightRightTextView() {
		// Looks the view up once and caches it, which gives setLightRightTextViewSingleLine a view
		// to work on.
		if (lightRightText == null) {
			lightRightText = (TextView) this.rootView
					.findViewById(R.id.button_white_background_light_right_text);
		}
		return this.lightRightText;
	}

	public CheckBox getRightCheckBox() {
		if (rightCheckBox == null) {
			rightCheckBox = (CheckBox) this.rootView
					.findViewById(R.id.button_white_background_right_checkbox);
		}
		return rightCheckBox;
	}

	public String getTitle() {
		// Relies on setTitle having cached the view.
		return this.title.getText().toString();
	}

	private void init(Context context, int layoutID) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot true, inflate adds the layout's children to this view and returns this
		// view itself, so rootView is this button and findViewById searches its new children.
		rootView = inflater.inflate(layoutID, this, true);
	}

	public ImageView getLeftIcon() {
		if (this.icon == null) {
			this.icon = (ImageView) this.rootView.findViewById(R.id.button_white_background_icon);
		}
		return this.icon;
	}

	public void setBoldTitle(String boldTitle) {
		if (this.boldTitle == null) {
			this.boldTitle = (TextView) this.rootView.findViewById(R.id.button_white_background_bold_title);
		}
		// Padding is added only when setLeftIcon or getLeftIcon has already looked up the left
		// icon, so set the icon before the bold title to get the indent.
		if (this.icon != null) {
			this.boldTitle.setPadding(getResources().getDimensionPixelOffset(R.dimen.text_left_padding), 0, 0, 0);
		}
		this.boldTitle.setText(boldTitle);
	}
	
	public void setCenterTitle(String text){
		if (this.centerTitle == null) {
			this.centerTitle = (TextView) rootView
					.findViewById(R.id.button_white_background_center_title);
		}
		this.centerTitle.setText(text);
	}
	
	public void setCenterLeftTitle(String text){
		if (this.centerLeftTitle == null) {
			this.centerLeftTitle = (TextView) rootView
					.findViewById(R.id.button_white_background_center_left_title);
		}
		this.centerLeftTitle.setText(text);
	}

	public void setLeftIcon(final int id) {
		if (this.icon == null) {
			this.icon = (ImageView) this.rootView.findViewById(R.id.button_white_background_icon);
		}
		this.icon.setImageResource(id);
	}

	public void setLightMiddleText(String text) {
		if (this.lightMiddleText == null) {
			this.lightMiddleText = (TextView) rootView
					.findViewById(R.id.button_white_background_light_middle_text);
		}
		this.lightMiddleText.setText(text);
	}

	public void setLightRightText(CharSequence text) {
		if (this.lightRightText == null) {
			this.lightRightText = (TextView) rootView
					.findViewById(R.id.button_white_background_light_right_text);
		}
		this.lightRightText.setText(text);
	}

	public void setLightRightTextViewSingleLine(boolean singleLine) {
		// Works on the cached light-right view, so setLightRightText or getLightRightTextView must
		// run first. true limits the text to one line ending in an ellipsis; false allows up to
		// three lines.
		if (singleLine) {
			this.lightRightText.setMaxLines(1);
			this.lightRightText.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			this.lightRightText.setMaxLines(3);
		}
	}

	public void setRightIcon(final int resourceId) {
		if (this.rightIcon == null) {
			this.rightIcon = (ImageView) this.rootView
					.findViewById(R.id.button_white_background_right_icon);
		}
		this.rightIcon.setImageResource(resourceId);
	}

	public void setTitle(String title) {
		if (this.title == null) {
			this.title = (TextView) rootView.findViewById(R.id.button_white_background_title);
		}
		this.title.setText(title);
	}
	
	public void setSubtitle(String subtitle){
		if (this.subtitle == null) {
			this.subtitle = (TextView) rootView.findViewById(R.id.button_white_subtitle);
		}
		this.subtitle.setText(subtitle);
		// The subtitle becomes visible whenever one is set, even an empty one.
		this.subtitle.setVisibility(VISIBLE);
	}

	public void setBackgroundLayout(Context context, int layoutID) {
		// Existing children are removed first so the new layout does not sit on top of the old
		// one.
		this.removeAllViews();
		init(context, layoutID);
	}
}
