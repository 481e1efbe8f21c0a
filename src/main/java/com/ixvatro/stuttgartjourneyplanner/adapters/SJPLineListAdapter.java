/*
 * Renders transit lines as list rows that show an optional line icon, the line number, and a
 * direction text. The direction text is the description or destination followed by a gray validity
 * suffix. Rows are recycled through a ViewHolder stored in each row's tag. Click and long-press
 * events on a row go to an optional LineListAdapterListener together with the Line shown in that
 * row.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.List;

public class SJPLineListAdapter extends ArrayAdapter<Line> {

	/**
	 * Optional event receiver. While it is null, clicks do nothing and long presses return false,
	 * so the press is not consumed.
	 */
	private LineListAdapterListener lineListener;
	
	/**
	 * The resource id 0 is unused because getView inflates its own layout. The inflater must be
	 * set here before the first getView call.
	 */
	public SJPLineListAdapter(Context context) {
		super(context, 0);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Inserts each line at its own index i without clearing the adapter, so the given lines end up
	 * ahead of any items already held. For example, existing [X] plus lines [A, B] gives [A, B,
	 * X].
	 */
	public void setLineList(List<Line> lines) {
		for (int i=0; i<lines.size(); i++) {
			this.insert(lines.get(i), i);			
		}
		this.notifyDataSetChanged();		
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Holds a row's child views so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView direction;
		TextView number;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lines_result_item2, parent, false);
			
			holder = new ViewHolder();
			
			// Looks up the icon view by name at runtime. When the package has no "line_icon" id,
			// getIdentifier returns 0 and the row is shown without an icon.
			int idLineNumberIcon = getContext().getResources().getIdentifier("line_icon", "id", getContext().getPackageName());
			if (idLineNumberIcon > 0) {
				holder.icon = (ImageView) convertView.findViewById(idLineNumberIcon);
			}
			holder.number = (TextView) convertView.findViewById(R.id.line_number_text);
			holder.direction = (TextView) convertView.findViewById(R.id.line_direction_text);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Line line = this.getItem(position);
				
		if (holder.icon != null) {
			holder.icon.setImageBitmap(ImageHelper.getLineIcon(getContext(), line));
		}
		
		holder.number.setText(new StringBuilder().append(line.getNumber()), TextView.BufferType.SPANNABLE);
		
		SpannableStringBuilder directionInfo= new SpannableStringBuilder();
		
		StringBuilder dest= new StringBuilder();	
		if(line.getDescription() != null){
			dest.append(line.getDescription());
		}
		else {
			dest.append(line.getDestination());
		}
		
		StringBuilder validity = new StringBuilder();
		// Adds a date range only when the config flag is off and validFrom is set, where -1 means
		// unset. If validTo is unset or equals the sentinel stamp, the text reads "valid from"
		// plus one date. If validTo equals validFrom, it reads "valid on" plus that date.
		// Otherwise FROM_DATE and TO_DATE in the template are replaced by the two formatted dates.
		if(! AppConfig.getInstance().LinesStopSequence_ShowOnlyValidity
			&& (line.getValidFrom() != -1)) {

			validity.append(" - ");
			if ((line.getValidTo() == -1) || (line.getValidTo() == DateTimeHelper.getStamp("25001231", "0000")) ) {
				validity.append(getContext().getString(com.ixvatro.common.R.string.line_list_valid_from));
				validity.append(' ');
				validity.append(DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));
			} else if (line.getValidTo() == line.getValidFrom()) {
				validity.append(getContext().getString(com.ixvatro.common.R.string.line_list_valid_on));
				validity.append(' ');
				validity.append(DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"));				
			} else {
				validity.append(getContext().getString(com.ixvatro.common.R.string.line_list_valid_between)
						.replace("FROM_DATE", DateTimeHelper.getDateString(line.getValidFrom(), "dd.MM.yyyy"))
						.replace("TO_DATE", DateTimeHelper.getDateString(line.getValidTo(), "dd.MM.yyyy"))
				);
			}
		}
		// Now add the text from a line_result containing a validity-range-string like "jeden Freitag"
		if(! "".equals(line.getValidity())) {
			// Free-text validity is appended after any date range, so both share the gray suffix.
			validity.append(" - ");
			validity.append(line.getValidity());
		}
		
		Spannable dest_span;
		dest_span = new SpannableString(dest);
		
		// Only the validity suffix is grayed; the destination part keeps the view's default text
		// color.
		Spannable validity_span = new SpannableString(validity.toString());
		validity_span.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
				validity_span.length(),	0);

		directionInfo.append(dest_span);
		directionInfo.append(validity_span);			
		
		holder.direction.setText(directionInfo, TextView.BufferType.SPANNABLE);
		
		// Listeners are rebound on every call because a recycled row must report the line it shows
		// now, not the one it was built for.
		addListener(convertView, line);
		
		return convertView;
	}
	
	

	/**
	 * The long-press handler returns true only when a listener received the event.
	 */
	protected void addListener(View view, final Line line) {

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lineListener != null) {
					lineListener.onLineClicked(line);
				}
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (lineListener != null) {
					lineListener.onLineLongPressed(line);
					return true;
				}

				return false;
			}
		});
	}
	
	
	public interface LineListAdapterListener {
		public void onLineClicked(Line line);
		public void onLineLongPressed(Line line);
	}


	public LineListAdapterListener getLineListener() {
		return lineListener;
	}


	public void setLineListener(LineListAdapterListener lineListener) {
		this.lineListener = lineListener;
	}
	
	
	private LayoutInflater inflater;

	/**
	 * Ignores null and appends at the end, unlike setLineList, which inserts at the front.
	 */
	public void addUnfiltered(Line line) {
		if (line == null) {
			return;
		}
		
		super.add(line);
	}

	@Override
	public int getCount() {
		return super.getCount();
		 
	}

}
