/*
 * Preference whose row shows a medium-size title over a small summary, built in code instead of
 * from a layout resource. Title and summary are kept in its own fields, read from the android
 * title and summary XML attributes or set through the setters. They are written into the row each
 * time it is bound.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextViewPreference extends Preference {

	private static final String androidns = "http://schemas.android.com/apk/res/android";
	String summary = null;

	String title = null;

	public TextViewPreference(Context context) {
		super(context);
	}

	public TextViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Raw attribute values are read; either one is null when its attribute is absent.
		title = attrs.getAttributeValue(androidns, "title");
		summary = attrs.getAttributeValue(androidns, "summary");
	}

	@Override
	protected void onBindView(View view) {
		((TextView) view.findViewWithTag("textview_title")).setText(title);
		TextView summaryView = (TextView) view
				.findViewWithTag("textview_summary");
		// A null summary hides the summary row so that the title stands alone.
		if (summary == null) {
			summaryView.setVisibility(View.GONE);
		} else {
			summaryView.setVisibility(View.VISIBLE);
			summaryView.setText(summary);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 5, 5, 5);

		TextView titleView = new TextView(getContext());
		// The tags let onBindView find these views again.
		titleView.setTag("textview_title");
		layout.addView(titleView);
		titleView.setTextAppearance(getContext(),
				android.R.style.TextAppearance_Medium);

		TextView summaryView = new TextView(getContext());
		summaryView.setTag("textview_summary");

		summaryView.setTextAppearance(getContext(),
				android.R.style.TextAppearance_Small);

		layout.addView(summaryView);

		return layout;
	}

	/**
	 * notifyChanged makes the preference rebind, which pushes the new text into the row.
	 */
	public void setSummary(String summary) {
		this.summary = summary;
		notifyChanged();
	}

	/**
	 * Takes a String, so calls whose argument is typed as CharSequence resolve to the base class's
	 * setter instead.
	 */
	public void setTitle(String title) {
		this.title = title;
		notifyChanged();
	}

}
