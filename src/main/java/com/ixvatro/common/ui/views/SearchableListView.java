/*
 * Stacks a search box above a list of strings, and each keystroke in the box filters the list
 * through its ArrayAdapter's built-in filter. Row clicks are forwarded to the listener with the
 * row text and position. The box can be hidden to show the list alone.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.util.ArrayList;
import java.util.List;

public class SearchableListView extends LinearLayout {

	public interface SearchableListViewListener {

		/**
		 * position is the row's index in the list as currently shown, which after filtering can
		 * differ from its index in the data given to setData.
		 */
		void onListItemClicked(String in, int position);
	}

	ListView listView;
	EditText searchBox;
	private List<String> data = new ArrayList<String>();
	private SearchableListViewListener listener;

	public SearchableListView(Context context) {
		super(context);
		init();
	}

	public SearchableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchableListViewListener getListener() {
		return listener;
	}

	public void hideSearchBox() {
		if (searchBox != null) {
			searchBox.setVisibility(View.GONE);
		}
	}

	protected void init() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

		searchBox = new EditText(getContext());
		addView(searchBox);

		searchBox.setHint(R.string.search);
		// Filtering needs an ArrayAdapter on the list, so setData must have run before the user
		// types.
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				((ArrayAdapter<?>) listView.getAdapter()).getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		listView = new ListView(getContext());
		// Weight 1 with wrap-content height lets the list take the height left below the search
		// box.
		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		listView.setLayoutParams(layoutParams);
		listView.setCacheColorHint(0); // transparent cache color hint
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The listener is read through the getter on each click, so a listener set later
				// still receives events.
				if (SearchableListView.this.getListener() != null) {
					// The cast relies on simple_list_item_1 rows being TextViews.
					TextView view2 = (TextView) view;
					getListener().onListItemClicked(
							view2.getText().toString(), position);
				}
			}

		});
		addView(listView);

	}

	/**
	 * Each call builds a new, unfiltered adapter, so text already in the search box is not applied
	 * to it until that text changes again.
	 */
	public void setData(List<String> data) {
		this.data = data;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, this.data);
		listView.setAdapter(adapter);
	}

	/**
	 * Null views are ignored; the given view is shown in place of the list when the adapter has no
	 * rows, including when a filter matches nothing.
	 */
	public void setEmptyView(View emptyView) {
		if (emptyView != null && listView != null) {
			listView.setEmptyView(emptyView);
		}
	}

	public void setListener(SearchableListViewListener listener) {
		this.listener = listener;
	}
}
