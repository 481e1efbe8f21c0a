/*
 * Combines two text fields, a search button and a list into one layout that is built entirely in
 * code. Typing in either field re-checks whether the button should be enabled, which needs both
 * fields to hold text. A button click passes both field values to the registered listener in a map
 * and hides the soft keyboard, while a list click reports the row's text and position. The list
 * rows come from setData. The single listener field is read at click time, so it can be set or
 * replaced after construction.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OdvInputSeparatedFieldsListview extends RelativeLayout {

	/**
	 * a listener to listen for odvInput search button clicks and for list item
	 * clicks
	 */
	public interface OdvInputListViewListener {
		/**
		 * fired when a list item is clicked. The index is the position in the
		 * list where the click happened. Use this as getAdapter().getItem(idx)
		 * when using a standard ArrayAdapter to retrieve the underlying data
		 * element.
		 * 
		 * @param view
		 * @param text
		 * @param index
		 */
		void onOdvInputListItemClicked(View view, String text, int index);

		/**
		 * fired when the search button is clicked. Both edit textfields
		 * associated to this odvInput are supplied in the values map
		 * (place, stop)
		 * 
		 * @param view
		 * @param values
		 */
		void onOdvInputSearchButtonClicked(View view, Map<String, String> values);
	}

	/**
	 * Read on each click rather than captured, so a listener set after init still receives events;
	 * while it is null, clicks are ignored except that the search button still hides the keyboard.
	 */
	OdvInputListViewListener listener;
	EditText placeInput;
	EditText stopInput;
	Button searchButton;
	ListView listView;
	private List<String> data;

	public OdvInputSeparatedFieldsListview(Context context) {
		super(context);
		init();
	}

	public OdvInputSeparatedFieldsListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OdvInputSeparatedFieldsListview(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OdvInputListViewListener getListener() {
		return this.listener;
	}

	/**
	 * Called from every constructor; creates the child views, wires their layout rules, and
	 * attaches the text and click listeners.
	 */
	protected void init() {
		placeInput = new EditText(getContext());
		stopInput = new EditText(getContext());
		searchButton = new Button(getContext());
		listView = new ListView(getContext());

		addView(placeInput);
		addView(stopInput);
		addView(searchButton);
		addView(listView);

		// Ids must be assigned before the layout rules below, because each rule captures the
		// referenced view's id at the moment addRule is called.
		placeInput.setId(UIHelper.findUnusedId(this));
		stopInput.setId(UIHelper.findUnusedId(this));
		searchButton.setId(UIHelper.findUnusedId(this));
		listView.setId(UIHelper.findUnusedId(this));

		RelativeLayout.LayoutParams rlParam = UIHelper
				.generateRLParamsWrapContentWarpContent();
		// The place field sits top-left and stretches rightward only as far as the search button's
		// left edge.
		rlParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlParam.addRule(RelativeLayout.LEFT_OF, searchButton.getId());
		placeInput.setLayoutParams(rlParam);

		rlParam = UIHelper.generateRLParamsWrapContentWarpContent();
		// The stop field goes under the place field and copies its left and right edges, so both
		// fields share the same width.
		rlParam.addRule(RelativeLayout.ALIGN_LEFT, placeInput.getId());
		rlParam.addRule(RelativeLayout.ALIGN_RIGHT, placeInput.getId());
		rlParam.addRule(RelativeLayout.BELOW, placeInput.getId());
		stopInput.setLayoutParams(rlParam);

		rlParam = UIHelper.generateRLParamsWrapContentWarpContent();
		rlParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The button is pinned top-right and its bottom is aligned with the stop field, so it
		// spans the height of both field rows.
		rlParam.addRule(RelativeLayout.ALIGN_BOTTOM, stopInput.getId());
		searchButton.setLayoutParams(rlParam);

		// The list fills the remaining space beneath the stop field.
		rlParam = UIHelper.generateRLParamsMatchParentMatchParent();
		rlParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlParam.addRule(RelativeLayout.BELOW, stopInput.getId());
		listView.setLayoutParams(rlParam);

		// One watcher instance serves both fields, since the button state depends on both and is
		// recomputed from scratch on every change.
		TextWatcher txtWatch = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				updateSearchButtonState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		};

		placeInput.setHint("Ort");
		placeInput.addTextChangedListener(txtWatch);
		stopInput.setHint("Haltestelle");
		stopInput.addTextChangedListener(txtWatch);

		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (listener != null) {
					// A fresh map is built on each click, with the keys "place" and "stop" holding
					// the fields' current text.
					Map<String, String> values = new HashMap<String, String>();
					values.put("place", placeInput.getText().toString());
					values.put("stop", stopInput.getText().toString());
					listener.onOdvInputSearchButtonClicked(v, values);
				}

				// close software keyboard
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Uses the button's window token and runs whether or not a listener is set.
					imm.hideSoftInputFromWindow(searchButton.getWindowToken(),
							0);
				}
			}
		});

		// Both fields start empty, so this first call leaves the button disabled until each field
		// has text.
		updateSearchButtonState();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					// The cast relies on simple_list_item_1 rows, whose root view is a TextView;
					// position matches the index into the list given to setData.
					TextView view2 = (TextView) view;
					listener.onOdvInputListItemClicked(view, view2.getText()
							.toString(), position);
				}
			}

		});
	}

	/**
	 * Builds a new adapter over the given list on each call, using the platform's one-line text
	 * row layout.
	 */
	public void setData(List<String> data) {
		this.data = data;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, this.data);
		listView.setAdapter(adapter);
	}

	public void setListener(OdvInputListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Enabled only when both fields contain at least one character, and whitespace counts: " " and
	 * "x" enable the button, while "A" and "" leave it disabled.
	 */
	protected void updateSearchButtonState() {
		boolean enabled = (placeInput.getText() != null && placeInput.getText()
				.length() > 0)
				&& (stopInput.getText() != null && stopInput.getText().length() > 0);
		searchButton.setEnabled(enabled);
	}
}
