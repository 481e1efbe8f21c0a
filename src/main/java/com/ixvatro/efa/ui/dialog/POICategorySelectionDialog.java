/*
 * Shows a list dialog with one checkbox row per POI category, each with an icon looked up from the
 * lowercased category name. Tapping a row flips that category's visibility flag, swaps the row's
 * checkbox drawable and notifies the optional listener. The click position is used directly as an
 * index into poiCategories, so rows must be added in the same order as that list.
 */
package com.ixvatro.efa.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.ui.POICategory;

import java.util.ArrayList;
import java.util.List;

public class POICategorySelectionDialog {

	private Context context;
	private OdvTypeSelectionChangedListener listener;
	private List<POICategory> poiCategories;
	private List<TextView> listTextViews = new ArrayList<TextView>();

	public POICategorySelectionDialog(Context context, OdvTypeSelectionChangedListener listener, List<POICategory> poiCategories)
	{
		this.context = context;
		this.listener = listener;
		this.poiCategories = poiCategories;
	}

	public void show()
	{
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
		builder.setTitle(I18n.get("Map.OdvTypeDialog.Title"));
		// getIdentifier returns 0 when no such string resource exists, so the subtitle is set only
		// when the resource is present.
		int resId = context.getResources().getIdentifier("poi_selection_subtitle", "string", context.getPackageName());
		if (resId>0)
			builder.setSubTitle(resId);

		builder.setTitleDrawable(R.drawable.poi_selection_title);

		for(int i = 0 ; i < poiCategories.size(); i++)
		{
			POICategory category = poiCategories.get(i);
			TextView entry = new TextView(context);
			entry.setText(category.getName());
			// The bitmap name comes from the category name, e.g. a category named "Bus" loads the
			// image "poi_bus".
			BitmapDrawable drawable = new BitmapDrawable(ImageHelper.getBitmap(context, "poi_"+category.getName().toLowerCase()));
			entry.setCompoundDrawablesWithIntrinsicBounds(drawable, null,null,null);

			// The initial checkbox drawable mirrors the category's current visibility.
			if (category.isVisible())
				builder.addListItem(entry, R.drawable.check_box_on, true, true);
			else
				builder.addListItem(entry, R.drawable.check_box_off, true, true);

			listTextViews.add(entry);
		}

		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int pos) {
				CustomDialogDesigner myDialog = (CustomDialogDesigner)dialog;
				// pos equals the index in poiCategories because the rows were added in list order
				// by the loop above.
				POICategory category = poiCategories.get(pos);
				// The drawable is chosen from the old state before the flag is flipped below;
				// doing the flip first would show the wrong checkbox.
				if (category.isVisible())
					myDialog.updateListItem(pos, R.drawable.check_box_off);
				else
					myDialog.updateListItem(pos, R.drawable.check_box_on);

				category.setVisible(!category.isVisible());

				// The listener may be null, in which case the change only lives in the category
				// objects.
				if (listener!=null)
					listener.onOdvTypeSelectionChanged();
			}
		});

		builder.create().show();
	}

	public interface OdvTypeSelectionChangedListener
	{
		public void onOdvTypeSelectionChanged();
	}
}
