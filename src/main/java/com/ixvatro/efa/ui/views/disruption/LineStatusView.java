package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;

/**
 * Extends a FrameLayout. This class provides a view with basic information like
 * the line status, the number of messages or community reports. 
 * 
 *
 */
public class LineStatusView extends FrameLayout
{
    private LineStatus lineStatus = null;
    private ImageView star;
    private Bitmap filledFavoriteImage;
    private Bitmap emptyFavoriteImage;
    
    private TextView noteText;
    private TextView communityText;
    private TextView lineName;
    private ImageView noteIcon;
    private ImageView communityIcon;
    private ImageView motIcon;
    
    private ToggleLineStatusListener toggleFavoriteListener = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 */
	public LineStatusView(Context context)
	{
		super(context);

		// Each constructor inflates its layout immediately, so the child views exist before
		// setLineStatus is called.
		init(R.layout.line_status_view);		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 * @param layout	The layout id to use for this view.
	 */
	public LineStatusView(Context context, int layout)
	{
		super(context);

		init(layout);		
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 * @param attrs	The attribute set of this View
	 */
	public LineStatusView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(R.layout.line_status_view);
	}

	/**
	 * Constructor.
	 * 
	 * @param context	The Android context.
	 * @param attrs	The attribute set of this View
	 * @param defStyle The default style.
	 */
	public LineStatusView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(R.layout.line_status_view);
	}
				
	/**
	 * Returns the LineStatus attached to this LineStatusView.
	 * 
	 * @return	The LineStatus attached to this LineStatusView.
	 */
	public LineStatus getLineStatus()
	{
		return lineStatus;
	}

	/**
	 * Initializes the LineStatusView with a specific layout file.
	 * 
	 * @param layout	The layout id to use for this view.
	 */
	public void init(int layout)
	{
		// Existing children are removed so init can be called again to switch to another layout.
		removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(layout, null));

		// Children are looked up by resource name, so a layout may leave any of them out; views
		// not found stay null and refreshView skips them.
		int id = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
		if (id > 0)
			motIcon = (ImageView) findViewById(id);
		id = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
		if (id > 0)
			lineName = (TextView) findViewById(id);
		
		id = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
		if (id > 0)
			communityIcon = (ImageView) findViewById(id);
		id = getResources().getIdentifier("community_text", "id", getContext().getPackageName());
		if (id > 0)
			communityText = (TextView) findViewById(id);
		id = getResources().getIdentifier("note_icon", "id", getContext().getPackageName());
		if (id > 0)
			noteIcon = (ImageView) findViewById(id);
		id = getResources().getIdentifier("note_text", "id", getContext().getPackageName());
		if (id > 0)
			noteText = (TextView) findViewById(id);

		id = getResources().getIdentifier("line_status_star", "id", getContext().getPackageName());
		if (id > 0)
		{
			star = (ImageView) findViewById(id);
		}
		// Both star bitmaps are loaded even when the layout has no star, because onTouchEvent uses
		// the filled star's width for its hit zone.
		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{			
		// The star zone is at the left edge, star width wide, for RTL, and otherwise the star
		// width plus 30 px at the right edge, e.g. a 400 px view with a 40 px star reacts for x
		// above 330.
		if((AppConfig.getInstance().Layout_RTL && event.getX() < filledFavoriteImage.getWidth()) ||
		   (!AppConfig.getInstance().Layout_RTL && event.getX() > this.getWidth() - filledFavoriteImage.getWidth() - 30))
		{					
			// The toggle fires on ACTION_DOWN; the rest of that gesture inside the zone is
			// consumed so it cannot also trigger the row click.
			if(event.getAction() != MotionEvent.ACTION_DOWN && toggleFavoriteListener != null)
				return true;
			
			if(toggleFavoriteListener != null)
			{
				// The listener gets the favorite state as it is before the toggle. This view does
				// not flip it, and the star only changes once setLineStatus is called again.
				toggleFavoriteListener.onStateToggled(this, lineStatus.isFavorite());
				postInvalidate();
				return true;
			}
		}
		
		// Without a toggle listener a touch on the star zone falls through to normal handling.
		return super.onTouchEvent(event);				
	}	
	
	/**
	 * Refresh the set view with the current line status data.
	 */
	private void refreshView()
	{
		// With a null status the previous contents stay on screen.
		if(lineStatus == null)
			return;
		
		if(motIcon != null)
		{			
			 Bitmap bitmap = ImageHelper.getLineIcon(getContext(), lineStatus.getLine().getName(), null, lineStatus.getLine().getMotType(), lineStatus.getLine().getSubMot());
			 motIcon.setImageBitmap(bitmap);
		}		
		
		if(lineName != null)
		{
			lineName.setText(lineStatus.getLine().getName());
		}			
		
		if (communityIcon != null)
		{
			// A null or empty report list hides both the community icon and its text.
			if(lineStatus.getReports() == null || lineStatus.getReports().size() == 0)
			{
				communityIcon.setVisibility(View.GONE);
			}
			else
			{
				communityIcon.setVisibility(View.VISIBLE);
				
				Bitmap bitmap = ImageHelper.getBitmap(getContext(), "community_disruption");				
				communityIcon.setImageBitmap(bitmap);
			}	
		}
			
		if (communityText != null)
		{			
			if(lineStatus.getReports() == null || lineStatus.getReports().size() == 0)
			{
				communityText.setVisibility(View.GONE);
			}
			else
			{
				communityText.setVisibility(View.VISIBLE);
				
				String text;					
				// For RTL the count is placed after the text instead of before it.
				if (AppConfig.getInstance().Layout_RTL)
				{
					text = I18n.get("CommunityReportsAvailableWarning") + " " + lineStatus.getReports().size();
				}
				else
					text = lineStatus.getReports().size() + " " + I18n.get("CommunityReportsAvailableWarning");
				
				communityText.setText(text);
			}
		}

		if (noteIcon != null)
		{	
			if(lineStatus.getNotes() == null || lineStatus.getNotes().size() == 0)
			{
				noteIcon.setVisibility(View.GONE);
			}
			else
			{			
				noteIcon.setVisibility(View.VISIBLE);

				Bitmap bitmap = null;
				// The icon is looked up by the most important note's priority, falling back to the
				// generic disruption icon and then to the realtime icon.
				Note mostImportantNote = Note.getMostImportantNote(lineStatus.getNotes());
				
				if(mostImportantNote != null)
					bitmap = ImageHelper.getBitmap(getContext(), "network_disruption_" + mostImportantNote.getPriority().toLowerCase());
				
				if(bitmap == null)
				{
					bitmap = ImageHelper.getBitmap(getContext(), "network_disruption");
					if (bitmap == null)
						bitmap = ImageHelper.getBitmap(getContext(), "realtime_notify");
				}	
				noteIcon.setImageBitmap(bitmap);							
			}
		}
			
		if (noteText != null)
		{
			if(lineStatus.getNotes() == null || lineStatus.getNotes().size() == 0)
			{
				noteText.setVisibility(View.GONE);
			}
			else
			{			
				noteText.setVisibility(View.VISIBLE);
											
				String text;
				
                if (AppConfig.getInstance().LineStatusView_ShowNoteSize)
                    text = lineStatus.getNotes().size() + " " + I18n.get("Disruptions");
				else
					text = I18n.get("Disruptions");

				noteText.setText(text);
			}
		}		

		if(star != null)
		{			
			if(lineStatus.isFavorite())
				star.setImageBitmap(filledFavoriteImage);
			else
				star.setImageBitmap(emptyFavoriteImage);						        		
		}
	}
		
	/**
	 * Sets the line status that is associated to this LineStatusView.
	 * 
	 * @param lineStatus	The line status that is associated to this LineStatusView.
	 */
	public void setLineStatus(LineStatus lineStatus)
	{
		this.lineStatus = lineStatus;	
		
		refreshView();
	}
	
	/**
	 * Sets the ToggleLineStatusListener that works with favorite state changes.
	 * 
	 * @param listener	The ToggleLineStatusListener that handles favorite state changes.
	 */
	public void setToggleFavoriteListener(ToggleLineStatusListener listener)
	{
		this.toggleFavoriteListener = listener;
	}
	
	/**
	 *  Implemented to react on state changes in the favorite image.
	 */
    public interface ToggleLineStatusListener
    {
        void onStateToggled(LineStatusView lineStatusView, boolean newState);
    }
}
