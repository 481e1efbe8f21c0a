/*
 * Builds rows for transit lines, each showing "number -> description or destination" followed by a
 * gray validity suffix. getView inflates lines_result_item only for new rows and caches their
 * widgets in a ViewHolder, then rebuilds the text and rebinds click and long-press handlers to the
 * current Line. Those handlers read the LineListAdapterListener at tap time, so setLineListener
 * can be called before or after rows exist.
 */
package com.ixvatro.efa.ui.views.lines;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;

import java.util.List;

public class LineListAdapter extends ArrayAdapter<Line> {
	private LineListAdapterListener lineListener;
	/**
	 * Per instance, so it lives no longer than the adapter and its context.
	 */
	private LayoutInflater inflater;

	public interface LineListAdapterListener {
		abstract void onLineClicked(Line line);
		abstract void onLineLongPressed(Line line);
	}		
	
	/**
	 * Widgets are found once per inflated row and stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView title;
	}
	
	public LineListAdapter(Context context) {
		super(context, 0);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Appends at the end without any ordering and drops null.
	 */
	public void addUnfiltered(Line line){
		if (line == null)
			return;
		
		super.add(line);
	}
	
	@Override
	public int getCount(){		
		
		return super.getCount();
		
	}
	
	public LineListAdapterListener getLineListener() {
		return lineListener;
	}
	  
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lines_result_item, parent, false);
			
			holder = new ViewHolder();
			
			// The icon view is looked up by name at runtime so layouts without line_icon still
			// work; icon then stays null and no icon is drawn.
			int lineIconId = getContext().getResources().getIdentifier("line_icon", "id", getContext().getPackageName());
		    if (lineIconId > 0)
		    	holder.icon = (ImageView) convertView.findViewById(lineIconId);
		    
		    holder.title = (TextView) convertView.findViewById(R.id.line_text);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Line line = getItem(position);
		
		if (holder.icon != null)
			holder.icon.setImageBitmap(ImageHelper.getLineIcon(getContext(), line));

		SpannableStringBuilder result = new SpannableStringBuilder();

		StringBuilder title = new StringBuilder();
		title.append(line.getNumber());
		title.append(" -> ");

		// Prefers the description over the destination; e.g. number 12, null description and
		// destination Hbf give "12 -> Hbf".
		if (line.getDescription() != null) {
			title.append(line.getDescription());
		} else {
			title.append(line.getDestination());
		}		
		
		StringBuilder validity = new StringBuilder();
		//dont show "valid from .. valid to" if it is disabled in the config ..
		if ( !AppConfig.getInstance().LinesStopSequence_ShowOnlyValidity){
			// A validFrom of -1 means there is no start date, and then no date range is shown at
			// all.
			if (line.getValidFrom() != -1) {
				validity.append(" - ");
				
				// A validTo of -1, or one equal to the stamp for 25001231 0000, counts as
				// open-ended and takes the "valid from" branch; equal start and end show one date,
				// otherwise line_list_valid_between gets its FROM_DATE and TO_DATE placeholders
				// replaced.
				if (line.getValidTo() != -1 && line.getValidTo() != DateTimeHelper.getStamp("25001231", "0000")) {
					if (line.getValidTo() == line.getValidFrom()) {
						validity.append(getContext().getString(R.string.line_list_valid_on));
						validity.append(" ");
						validity.append(DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));
					} else {
						validity
							.append(getContext().getString(R.string.line_list_valid_between)
							.replace("FROM_DATE", DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"))
							.replace("TO_DATE", DateTimeHelper.getDateString(line.getValidTo(), "dd.MM.yyyy")));
					}
				} else {
					validity.append(getContext().getString(R.string.line_list_valid_from));
					validity.append(" ");
					validity.append(DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));
				}					
			}
		}

		// Free-text validity is appended even when the date range was skipped.
		if (!"".equals(line.getValidity())) {
			validity.append(" - ");
			validity.append(line.getValidity());
		}
		
		SpannableString titleText = new SpannableString(title);

		SpannableString validityText = new SpannableString(validity.toString());
		// Only the validity part is grayed; the title keeps the TextView's own color.
		validityText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, validityText.length(), 0);

		result.append(titleText);
		result.append(validityText);

		holder.title.setText(result, TextView.BufferType.SPANNABLE);

		// Listeners are re-added on every bind so a recycled row never reports the Line it showed
		// earlier.
		addListener(convertView, line);		
		
		return convertView;
	}
	protected void addListener(View view, final Line line) {
		view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lineListener != null)
	                lineListener.onLineClicked(line);
            }
        });
        
        view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false without a listener leaves the long press unconsumed.
				if (lineListener != null){
					lineListener.onLineLongPressed(line);
					return true;
				}
				return false;
			}
		});
	}
	
	public void setLineList(List<Line> lines) {
		// Inserts each line at its own index, so the given lines end up at the front in their
		// given order, ahead of anything already in the adapter; a single notifyDataSetChanged
		// follows the loop.
		for (int i = 0; i < lines.size(); ++i) {
			insert(lines.get(i), i);
		}

		notifyDataSetChanged();
	}
	
	public void setLineListener(LineListAdapterListener lineListener) {
		this.lineListener = lineListener;
	}
	
	/**
	 * Makes the list ask isEnabled per position, which this class does not override.
	 */
	@Override
    public boolean areAllItemsEnabled()
    {
		return false;
    }
    
    @Override
    public int getViewTypeCount()
    {
            return 2;
    }
	
}
