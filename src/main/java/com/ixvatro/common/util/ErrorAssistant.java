/*
 * Inflates an error layout, fills its header and description, and adds one full-width button per
 * action label that runs the matching Runnable when clicked. Both short overloads delegate to the
 * full builder with black text. The result is null when there is no activity or layout inflater.
 */
package com.ixvatro.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.util.ArrayList;

public class ErrorAssistant {

	public static View generateErrorAssistantDialog(	final Activity context,
														String headline, String description,
														ArrayList<String> actionLabels, ArrayList<Runnable> actions) {
		return generateErrorAssistantView(context, headline, description, actionLabels, actions, Color.BLACK);
	}


	public static View generateErrorAssistantView(	final Activity context,
													String headline, String description,
													ArrayList<String> actionLabels, ArrayList<Runnable> actions) {		
		return generateErrorAssistantView(context, headline, description, actionLabels, actions, Color.BLACK);
	}

	
	public static View generateErrorAssistantView(	final Activity context,
													String headline, String description,
													ArrayList<String> actionLabels, ArrayList<Runnable> actions,
													int textColor) {

		View assistantView = null;
		// Returns null without an activity or inflater, so callers must check before adding the
		// view.
		if (context != null && context.getLayoutInflater() != null) {
			assistantView = context.getLayoutInflater().inflate(R.layout.error_situation_resolver,null);

			TextView headerView = (TextView) assistantView.findViewById(R.id.error_resolver_header);
			// A null headline or description keeps the layout's own text, but the color is applied
			// either way.
			if (headline != null) {
				headerView.setText(headline);
			}
			headerView.setTextColor(textColor);
			
			TextView descriptionView = (TextView) assistantView.findViewById(R.id.error_resolver_description);
			if (description != null) {
				descriptionView.setText(description);
			}
			descriptionView.setTextColor(textColor);
			
			// Buttons are built only when both lists are non-null, and lists of unequal length
			// throw.
			if (actionLabels != null && actions != null) {
				if (actionLabels.size() != actions.size()) {
					throw new IllegalArgumentException("Number of action labels does not match number of actions!");					
				}
				
				LinearLayout actionList = (LinearLayout) assistantView.findViewById(R.id.error_resolver_action_list);
				for(int i = 0; i < actions.size(); i++){
					Button btPosNeg = new Button(context);
					btPosNeg.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					btPosNeg.setGravity(Gravity.CENTER);
					btPosNeg.setPadding(5, 5, 5, 5);
					btPosNeg.setText(actionLabels.get(i));
			
					// A final copy of the index is needed for use inside the anonymous listener.
					final int j = i;
					btPosNeg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The Runnable is looked up in the list at click time, so later
							// changes to the list change what the button runs.
							actions.get(j).run();
						}	
					});
			
					actionList.addView(btPosNeg);
				}
			}
		}
		
		return assistantView;
	}
	
}
