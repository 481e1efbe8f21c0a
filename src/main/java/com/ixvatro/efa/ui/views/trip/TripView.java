/*
 * Renders one trip as a summary row. setTrip stores the Trip and calls refreshView, which fills
 * whichever child widgets init found in the inflated layout. init chooses a layout (the default, a
 * constructor argument or the layoutId attribute), inflates it and looks up each widget by
 * resource name, so any widget may be missing and its field stays null. refreshView writes the
 * date, times, delays, duration, leg icons, realtime, notice, ticket and cycle-trip sections,
 * calls the customizer and description builder, and then builds an accessibility description from
 * what it wrote. Flags and config values are read only during a refresh, so changes show after the
 * next setTrip.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.ui.views.CustomLineIconHelper;
import com.ixvatro.common.ui.views.CustomLineIconView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;

import java.text.DecimalFormat;
import java.util.Map;

public class TripView extends FrameLayout {

	    /**
	     * Copied from AppConfig in init. A value starting with "DelayOnly" switches times to
	     * planned stamps and turns on the delay labels.
	     */
	    private String displayType;

		private TextView arrivalDelay;
		private TextView arrivalTime;
		private TextView date;	
		private LinearLayout dateGroup;
	    private TextView departureDelay;
		private TextView departureTime;	
	    private TextView duration;
	    /**
	     * Text colours the layout gave the time fields, saved in init. Each refresh restores them
	     * before any delay colouring, so a reused view does not keep an earlier trip's delay
	     * colour.
	     */
	    private ColorStateList departureTimeColors;
	    private ColorStateList arrivalTimeColors;
	    
	    private ViewGroup lineList;
	    private LinearLayout additionalInfos; 
	    
	    private LinearLayout realtimeDeparturesGroup;
	    private TextView realtimeDeparturesText;
	    private ImageView realtimeDeparturesIcon;
	    
	    private ImageView optValueIndicatorIcon;
	    
	    private TextView tripDescription;
	    private ImageView tripInfo;
	    
	    /**
	     * Taken from AppConfig in setTrip and called at the end of every refresh with a trip.
	     */
	    private TripViewCustomizer customizer=null;
	    private Trip trip=null; 
	    
	    private TripViewIndivilualizationBuilder descriptionBuilder=null;
	    
	    private boolean isTouchFeedbackEnabled=true;
	    /**
	     * These public flags are read only inside refreshView. refreshView is private and only
	     * setTrip calls it, so after changing a flag call setTrip again.
	     */
	    public boolean hideDate=false;
	    public boolean showDateIfTripIsNotToday=false;
	    public boolean dontShowDepartureArrival=false;
	    public boolean showOptValueIndicator=false; 
	    private LinearLayout ticketInfoFrame;

		private TextView ticketInfo;

		private RelativeLayout ticketCompanion4Layout;
		
		private LinearLayout itTripLayout;
	    
		/**
		 * Holds the root view's tag from the inflated layout. The value "Companion4" (any case)
		 * adds divider icons between legs.
		 */
		private String tripViewType="";
		    
	    /**
	     * Static and public, so changing it affects the abbreviation in every TripView.
	     */
	    public static int MAX_MOT_DESCRIPTION_LENGTH=9;
	    
	    /**
	     * Tries the bitmap named after the note's lowercased priority, then the generic disruption
	     * bitmap, then the realtime notify bitmap. It can still return null if none of them exist.
	     * A null note or null priority skips the first try.
	     */
	    public static Bitmap getIconForNote(Context context,Note note) {
			 Bitmap b=null;
			
			 if (note!=null && note.getPriority() !=null) {
				 b=ImageHelper.getBitmap(context,"network_disruption_"+note.getPriority().toLowerCase());
			 }			
			
			 if (b==null) {
			     b=ImageHelper.getBitmap(context,"network_disruption");
			     
			     if (b==null) {
			    	 b=ImageHelper.getBitmap(context,"realtime_notify");
			     }
			 }
			return b;
			  
		 }

	    
	    /**
	     * Builds the icon-and-name view for one leg, using the abbreviated line name and the
	     * realtime flag. The text colour is overridden only if the app defines a colour named
	     * trip_view_mot_text_color. The leg is stored as the view's tag so code that reads the tag
	     * can get it back.
	     */
	    public ImageWithNameView getImageWithNameView(Context context,PartialTrip pt) {
	    	String lineName = getLineNameAbbreviated(pt);

	    	ImageWithNameView iwnv = new ImageWithNameView(context);

			int resId = this.getResources().getIdentifier("trip_view_mot_text_color", 
									"color", getContext().getPackageName());
			if (resId > 0) {
				iwnv.setTextColor(context.getResources().getColor(resId));
			}

			final Bitmap bitmap = ImageHelper.getLineIcon(context, pt.getLineName(),
					pt.getLine().getNet(), pt.getMot(),pt.getSubMot());

			iwnv.setLine(bitmap, lineName, pt.isRealtimeMonitored());
			iwnv.setTag(pt);
			return iwnv;
		}
	    
	    /**
	     * Returns "" for a null line name. A cycle trip whose short and long names differ keeps
	     * its full short name. Otherwise names are cut to MAX_MOT_DESCRIPTION_LENGTH characters:
	     * with 9, "ABCDEFGHIJK" becomes "ABCDEFGHI", and a 9-character name comes back unchanged.
	     */
	    public static String getLineNameAbbreviated(PartialTrip pt) {
	    	String s="";
	    	if(pt.getLineName()!=null){
	    		if (pt.isCycleTrip() && !pt.getLineName().equals(pt.getLongLineName()) ) {
	    			s=pt.getLineName();
	    		} else {
		    	s=pt.getLineName().length()>=MAX_MOT_DESCRIPTION_LENGTH?
		    			pt.getLineName().substring(0, MAX_MOT_DESCRIPTION_LENGTH):pt.getLineName();
	    		}
	    	}
	    	return s;
	    }

	    public TripView(Context context) {
	        super(context);
	        init(R.layout.trip_view);
	    }

	
		
		public TripView(Context context, int customLayout) {
	        super(context);
	        
	        init(customLayout);
	    }
		
	 /**
	  * Inflated from XML. A layoutId attribute replaces the default trip_view layout.
	  */
	 public TripView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        
    

	        Integer customLayout = handleCustomlayout(attrs,context);
	        if (customLayout == 0) {
	        	init(R.layout.trip_view);	
	        } else {
	        	init(customLayout);
	        }
	       
	    }

		
	    public TripView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	      
	        
	        Integer customLayout = handleCustomlayout(attrs,context);
	        if (customLayout == 0) {
	        	init(R.layout.trip_view);	
	        } else {
	        	init(customLayout);
	        }
	        
	    }

		/**
		 * Returns the layout resource from the TripView styleable's layoutId attribute, or 0 when
		 * it is not set. The caller treats 0 as "use the default layout". The TypedArray is
		 * recycled on both return paths.
		 */
		private Integer handleCustomlayout(AttributeSet attrs, Context context) {
	        
			// metindeki style elementlerini almak icin kullanilan bir data
	        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TripView);
	        // metindeki tum elemanlari donduruyor bir onceki satirda almis oldugu style class'indan
	        for (int i = 0; i < array.getIndexCount(); i++) {
	        	//attribute numarasini aliyor
	            int attr = array.getIndex(i);
	            //tanimladigimiz attribute miz olsaydi
	            if (attr == R.styleable.TripView_layoutId) {
	            	//donuyor yeni id
	                int layoutId = array.getResourceId(attr, R.styleable.TripView_layoutId);
	                array.recycle();
	                return layoutId;
	            }
	        }
	        array.recycle();
			return 0;
		}

		public TextView getArrivalTime() {
			return arrivalTime;
		}
		

		public TripViewCustomizer getCustomizer() {
			return customizer;
		}

		public TextView getDate() {
			return date;
		}
		
		public TextView getDepartureTime() {
			return departureTime;
		}

		public TextView getDuration() {
			return duration;
		}
		
		public ViewGroup getLineList() {
			return lineList;
		}	
		
		public ImageView getOptValueIndicatorIcon() {
			return optValueIndicatorIcon;
		}

		public LinearLayout getTicketInfoFrame() {
			return ticketInfoFrame;
		}

		public Trip getTrip() {
			return trip;
		}

		public TextView getTripDescription() {
			return tripDescription;
		}

		public ImageView getTripInfo() {
			return tripInfo;
		}
		public View getTicketView() {
			return ticketCompanion4Layout;
		}

		/**
		 * Can be called again to swap layouts. removeAllViews drops the previous tree first, but
		 * fields for widgets missing from the new layout keep their old references. Each widget is
		 * found with getIdentifier, which returns 0 for an unknown name, so a layout only needs
		 * the widgets it wants to show.
		 */
		public void init(int customLayoutId) {
			displayType = AppConfig.getInstance().Trips_DisplayType;
			
	    	removeAllViews();
	    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	
	    	View f = inflater.inflate(customLayoutId, null);

	   		// The cast assumes the layout's root tag is a String or null.
	   		tripViewType = (String) f.getTag();

	        // Must come before the lookups further down that call this view's own findViewById
	        // (the realtime and indicator views). Those lookups search only views already
	        // attached.
	        addView(f);
	 
	        int id = this.getResources().getIdentifier("trip_view_date", "id", getContext().getPackageName());
	        if (id > 0) {
	        	date = (TextView) f.findViewById(id);
	        }

	        int id_dg = this.getResources().getIdentifier("trip_date_group", "id", getContext().getPackageName());
	        if (id_dg > 0) {
	        	dateGroup = (LinearLayout) f.findViewById(id_dg);
	        }
	        
	        int id_dept = this.getResources().getIdentifier("trip_view_departure_time", "id", getContext().getPackageName());
	        if (id_dept > 0) {
	        	departureTime = (TextView) f.findViewById(id_dept);
	        	if (departureTime != null) {
	        		departureTimeColors = departureTime.getTextColors();
	        	}
	        }
	        
	        int id_dept_delay = this.getResources().getIdentifier("trip_view_departure_delay", "id", getContext().getPackageName());
	        if (id_dept_delay > 0) {
	        	departureDelay = (TextView) f.findViewById(id_dept_delay);
	        }
	        
	         int id_arr = this.getResources().getIdentifier("trip_view_arrival_time", "id", getContext().getPackageName());
	        if (id_arr > 0) {
	        	arrivalTime = (TextView) f.findViewById(id_arr);
	        	if (arrivalTime != null) {
	        		arrivalTimeColors = arrivalTime.getTextColors();
	        	}
	        }
	        
	         int id_arr_delay = this.getResources().getIdentifier("trip_view_arrival_delay", "id", getContext().getPackageName());
	        if (id_arr_delay > 0) {
	        	arrivalDelay = (TextView) f.findViewById(id_arr_delay);
	        }
	        
	        int id_duration = this.getResources().getIdentifier("trip_view_duration", "id", getContext().getPackageName());
	        if (id_duration>0) {
	        	duration = (TextView) f.findViewById(id_duration);
	        }

	        int id_lines = this.getResources().getIdentifier("trip_view_lines_group", "id", getContext().getPackageName());
	        if (id_lines>0) {
	        	lineList = (ViewGroup) f.findViewById(id_lines);
	        	
	        	// Only a FlowLayout gets the 5-pixel vertical spacing between wrapped rows of leg
	        	// icons.
	        	if (lineList instanceof FlowLayout) {
	        		((FlowLayout)lineList).setVerticalSpacing(5);
	        	}
	        }
	        
	        int id_description = this.getResources().getIdentifier("trip_description", "id", getContext().getPackageName());
	        if (id_description>0) {
	        	tripDescription = (TextView) f.findViewById(id_description);	      
	        }

	        int id_info = this.getResources().getIdentifier("trip_view_info_button", "id", getContext().getPackageName());
	        if (id_info>0) {
	        	tripInfo = (ImageView) f.findViewById(id_info);	      
	        }
	        
	        int id_realtime = this.getResources().getIdentifier("realtime_departures_available_group", 
					"id", getContext().getPackageName());
			
		    if (id_realtime>0) {
		    	realtimeDeparturesGroup = (LinearLayout) findViewById(id_realtime);	       
		    }

		    int id_realtime_icon = this.getResources().getIdentifier("realtime_departures_icon", 
					"id", getContext().getPackageName());
			
		    if (id_realtime_icon>0) {
		    	realtimeDeparturesIcon = (ImageView) findViewById(id_realtime_icon);	       
		    }
		    
		    int id_opt_value_indicator = this.getResources().getIdentifier("trip_view_optValue_indicator", 
						"id", getContext().getPackageName());
			
			    if (id_opt_value_indicator>0) {
			    	optValueIndicatorIcon = (ImageView) findViewById(id_opt_value_indicator);	       
			    }
		    
		    int id_realtime_text = this.getResources().getIdentifier("realtime_departures_text", 
					"id", getContext().getPackageName());
			
		    if (id_realtime_text>0) {
		    	realtimeDeparturesText = (TextView) findViewById(id_realtime_text);	       
		    }
		    
		    int id_additionalInfo = this.getResources().getIdentifier("trip_view_additional_infos_group", 
		    																"id", getContext().getPackageName());
			
		    if (id_additionalInfo>0) {
		    	additionalInfos = (LinearLayout) f.findViewById(id_additionalInfo);	       
		    }

		    int ticketInfoFrameFound=this.getResources().getIdentifier("trip_view_ticket_frame", 
		    																"id", getContext().getPackageName());
		    
		    if (ticketInfoFrameFound>0) {
		    	ticketInfoFrame = (LinearLayout) f.findViewById(ticketInfoFrameFound);	       
		    }
		    
		    int ticketCompanion4 = this.getResources().getIdentifier("trip_view_ticket_main_layout", 
					"id", getContext().getPackageName());

			if (ticketCompanion4 > 0) {
				ticketCompanion4Layout = (RelativeLayout) f.findViewById(ticketCompanion4);
			}
		    
		    int ticketInfoFound= this.getResources().getIdentifier("trip_view_ticket", "id", getContext().getPackageName());
		    if (ticketInfoFound>0) {
		    	ticketInfo = (TextView) f.findViewById(ticketInfoFound);	       
		    }
		    
		    int it_trip_frame = this.getResources().getIdentifier("it_trip_layout", "id", getContext().getPackageName());
		    if (it_trip_frame>0) {
		    	itTripLayout = (LinearLayout) f.findViewById(it_trip_frame);	       
		    }
		    
		    
			}

		public boolean isDontShowDepartureArrival() {
			return dontShowDepartureArrival;
		}

		public boolean isHideDate() {
			return hideDate;
		}

		public boolean isShowDateIfTripIsNotToday() {
			return showDateIfTripIsNotToday;
		}

		public boolean isShowOptValueIndicator() {
			return showOptValueIndicator;
		}
		
		public boolean isTouchFeedbackEnabled() {
			return isTouchFeedbackEnabled;
		}

		/**
		 * While the finger is down or moving, the row shows a translucent grey. Any other action,
		 * such as up or cancel, clears it. The event is always passed on to the superclass, whose
		 * result is returned.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (isTouchFeedbackEnabled()) {
		        switch (event.getAction() ) {
		        case MotionEvent.ACTION_DOWN:
		        case MotionEvent.ACTION_MOVE:
		                setBackgroundColor(0x44888888);
		            break;
		        default:
		                setBackgroundColor(android.graphics.Color.TRANSPARENT);
		        }
		        postInvalidate();  // force redrawing
			}
		       return super.onTouchEvent(event);       
		}
		
		/**
		 * With no trip, it only requests layout. Otherwise each section is updated only if its
		 * widget was found. The accessibility description is built last because it reads the
		 * duration text and the notice views written here.
		 */
		private void refreshView() {
			
			if (trip!=null) {
				
				 if (dateGroup!=null) {
					// Dates are compared as strings in the app's date format, so only the calendar
					// day matters and the time of day does not.
					final String todayDate = DateTimeHelper.getDateString(
							Long.valueOf(System.currentTimeMillis()).longValue(),
							getContext().getString(R.string.dateformat),false);

					Long dateHome = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");

					// The global "DateTime" value is the reference date. If it is missing or not
					// positive, the current time is used, and the check then matches the today
					// check.
					if(dateHome==null || dateHome<=0){
						dateHome = Long.valueOf(System.currentTimeMillis());
					}

					String dateHomeString = DateTimeHelper.getDateString(
							dateHome,
							getContext().getString(R.string.dateformat),false);
					String date=DateTimeHelper.getDateString(
							trip.getRealtimeDepartureStamp(),
							getContext().getString(R.string.dateformat),false);

					// Shows the date when the trip day differs from the reference day (unless
					// hideDate is set), or when it is not today and showDateIfTripIsNotToday is
					// set. A canceled trip never shows a date. Example: reference date tomorrow,
					// trip today, hideDate false gives a visible date.
					if(((!dateHomeString.equals(date) && !hideDate) || (!todayDate.equals(date) && showDateIfTripIsNotToday)) && !trip.isCanceled()){
						dateGroup.setVisibility(TextView.VISIBLE);
						this.date.setText(date);

					}else{
						dateGroup.setVisibility(TextView.GONE);
					}
	            }
				
				 if (departureTime!=null) {
					 String departureTimeStr = DateTimeHelper.getTimeString(
								trip.getRealtimeDepartureStamp(),
								getContext().getString(R.string.timeformat));
					// In DelayOnly mode, public transport legs show the planned time and the delay
					// is shown separately. An individual-transport first leg keeps its realtime
					// time.
					if(displayType!= null && displayType.startsWith("DelayOnly")){
						PartialTrip partialTrip = trip.getPartialTrip(0);
						if(partialTrip.isIndividualTransport()){
							departureTimeStr = DateTimeHelper.getTimeString(
									trip.getRealtimeDepartureStamp(), getContext().getString(R.string.timeformat));
						}else{
							departureTimeStr = DateTimeHelper.getTimeString(
									trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat));
						}
					}
					 // Restores the saved colours before the delay section below may recolour the
					 // time.
					 departureTime.setTextColor(departureTimeColors);
					 if(dontShowDepartureArrival){
						 departureTime.setText(" --:-- ");
					 }else{ 
						 departureTime.setText(departureTimeStr);
					 }
					 
	            }
				 if (departureDelay!=null) {
					 PartialTrip firstPartialTrip = trip.getPartialTrip(0);
					 if(displayType!= null && displayType.startsWith("DelayOnly") && firstPartialTrip.isRealtimeMonitored()) {
						 departureDelay.setVisibility(View.VISIBLE);
						 
						 // Converts the millisecond difference to whole minutes. Long division
						 // truncates toward zero: 150000 ms gives 2 and shows "+2", -90000 ms
						 // gives -1 and shows "-1", and 0 shows "+0" in the positive colour.
						 int timeDifference = (int) ((trip.getOrigin().getRealTime() - trip.getOrigin().getPlannedTime()) / (1000*60));
						 
						 String delayText = "";
						 if(timeDifference >= 0){
							 delayText = "+"+timeDifference;
						 }else{
							 delayText=timeDifference+"";
						 }
						 
						 int resId = R.color.realtime_positive;
						 if(timeDifference > 0){
							 resId = R.color.realtime_negative;
						 }
						 
						 int delayTextColor = getResources().getColor(resId);
						 
						 departureDelay.setTextColor(delayTextColor);
						 departureDelay.setText(delayText);

						 // For departure, any non-zero difference recolours the time, including
						 // early departures. The arrival block recolours only when the difference
						 // is positive.
						 if (AppConfig.getInstance().TripView_ShowDelayWithFontColorChange 
								 && timeDifference != 0) {
							 departureTime.setTextColor(getResources().getColor(R.color.tripview_delay_color));
						 }

					 }else{
						 departureDelay.setVisibility(View.GONE);					 
						 departureDelay.setText("");
					 }
					 
	            }
				 
				 if (arrivalTime!=null) {
					 String arrivalTimeStr = DateTimeHelper.getTimeString(
								trip.getRealtimeArrivalStamp(),
								getContext().getString(R.string.timeformat));
					 if(displayType!=null && displayType.startsWith("DelayOnly")){
						 // Arrival uses the last leg, found from the leg count, just as departure
						 // uses leg 0.
						 PartialTrip partialTrip = trip.getPartialTrip(trip.getPartialTripCount()-1);
						 if(partialTrip.isIndividualTransport()){
							 arrivalTimeStr = DateTimeHelper.getTimeString(
									 trip.getRealtimeArrivalStamp(), getContext().getString(R.string.timeformat));
						 }else{
							 arrivalTimeStr = DateTimeHelper.getTimeString(
									 trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat));
						 }
					 }
					 
					 arrivalTime.setTextColor(arrivalTimeColors);
					 if(dontShowDepartureArrival){
						 arrivalTime.setText(" --:-- ");
					 }else{ 
						 arrivalTime.setText(arrivalTimeStr);
					 }
	            }
				 
				 
				 if (arrivalDelay!=null) {
					 PartialTrip lastPartialTrip = trip.getPartialTrip(trip.getPartialTripCount()-1);
					 if(displayType!= null && displayType.startsWith("DelayOnly") && lastPartialTrip.isRealtimeMonitored()) {
						 arrivalDelay.setVisibility(View.VISIBLE);
						 
						 int timeDifference = (int) ((trip.getDestination().getRealTime() - trip.getDestination().getPlannedTime()) / (1000*60));
						 
						 String delayText = "";
						 if(timeDifference >= 0){
							 delayText = "+"+timeDifference;
						 }else{
							 delayText=timeDifference+"";
						 }
						 
						 int resId = R.color.realtime_positive;
						 if(timeDifference > 0){
							 resId = R.color.realtime_negative;
						 }
						 
						 int delayTextColor = getResources().getColor(resId);
						 
						 arrivalDelay.setTextColor(delayTextColor);
						 arrivalDelay.setText(delayText);

						 if (AppConfig.getInstance().TripView_ShowDelayWithFontColorChange 
								 && timeDifference > 0) {
							 arrivalTime.setTextColor(getResources().getColor(R.color.tripview_delay_color));
						 }
					 }else{
						 arrivalDelay.setVisibility(View.GONE);					 
						 arrivalDelay.setText("");
					 }
					 
	           
				 }
				 	
				 if (duration!=null) {
					 // Both duration formats replace a result of "00:00" with "00:01". For
					 // example, a trip whose realtime departure and arrival fall in the same
					 // minute still shows one minute.
					 if(AppConfig.getInstance().TripView_ShowDurationWithJustNumbers){
						 String minDuration ="00:01";
						 String durationIndvlz= DateTimeHelper.getDurationStringJustNumbers(
									trip.getRealtimeDepartureStamp(),
									trip.getRealtimeArrivalStamp());
						 String durationIndvlzNew = minDuration;
						 if(!durationIndvlz.equals("00:00"))
							 durationIndvlzNew = durationIndvlz;
						 
						 durationIndvlzNew = ""+durationIndvlzNew;
						 duration.setText(durationIndvlzNew);
					 }else{
						 String durationStr = DateTimeHelper.getDurationString(
									trip.getRealtimeDepartureStamp(),
									trip.getRealtimeArrivalStamp(),false);
	
							String dur = "00:01";
							if(!durationStr.equals("00:00")){
								dur = durationStr;
							}
	
						if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
							duration.setText("(" + dur + ")");
						} else {
							duration.setText(dur);
						}
					}
				}
				
				if(lineList != null){
		    		// The icon row is rebuilt from scratch on every refresh, so a reused view
		    		// never keeps the previous trip's icons.
		    		lineList.removeAllViews();
		    		
		    		// The RTL branch adds legs from last to first and drops only mot values 96 to
		    		// 99. It skips the via, walk, follower, arrival-tag, custom-icon and divider
		    		// rules used in the other branch.
		    		if(AppConfig.getInstance().Layout_RTL) {
		    			for(int i = trip.getPartialTripCount()-1;i>=0;i--) {
				    		PartialTrip partialTrip = trip.getPartialTrip(i);
			            	if(partialTrip.getMot() < 96 || partialTrip.getMot() >99){
								lineList.addView(getImageWithNameView(getContext(), partialTrip));
			            	}
			            }
		    		} else {
			            for(int i = 0; i< trip.getPartialTripCount();i++) {
				    		PartialTrip partialTrip = trip.getPartialTrip(i);
				    		
				    		// Legs with mot 96 or more, up to this bound, are hidden unless they
				    		// sit at the first via. The first and last legs use 98 as the bound,
				    		// so there a mot 99 or 100 leg passes this rule. Middle legs use 100,
				    		// so it hides 96 through 100.
				    		int maxMotForStartForEndAndCycleTrip = (i==0 || i==trip.getPartialTripCount()-1) ? 98 : 100;
			            	if(!shouldWalkBeVisibleForVia(i) && partialTrip.getMot() >= 96 && partialTrip.getMot() <=maxMotForStartForEndAndCycleTrip){
			            		continue;
			            	} 
			            	
							// When walks are turned off, middle legs with mot 99 or 100 are
							// dropped even if the via rule above let them through.
							if (!AppConfig.getInstance().TripOverview_Show_Walks) {
								boolean isStartOrEnd = (i==0 || i==trip.getPartialTripCount()-1);
								boolean isCycleTrip = partialTrip.getMot() ==100 || partialTrip.getMot()==99;
								if (!isStartOrEnd && isCycleTrip) {
									continue;
								}
							}
		            		
		            		// A leg that follows a mot 97 leg is never drawn. The accessibility
		            		// loop skips the same leg.
		            		if(i>0 && trip.getPartialTrip(i-1).getMot()==97) {
		            			continue;
		            		}
		            		
		            		// a final mot 107 leg of a multi-leg trip is tagged as arrival
		            		if(trip.getPartialTripCount()>1 && partialTrip.getMot()==107 && i==trip.getPartialTripCount()-1){
		            			if(partialTrip.getLine()!=null){

									// Changes the shared Line object of the trip's leg, not a
									// copy, so the "arrival" tag stays on the Trip after this view
									// is gone.
									partialTrip.getLine().setTag("arrival");
								}else{
		            				Line line= new Line();
		            				line.setTag("arrival");
		            				partialTrip.setLine(line);
		            			}
		            		}

		            		// Line numbers with custom icon data get a CustomLineIconView: 25 dp
		            		// high, 10 dp left and 30 dp right padding. All other lines get the
		            		// standard icon-and-name view.
		            		if (CustomLineIconHelper.hasCustomLineIconInformation(partialTrip.getLine().getNumber())) {
		            			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, UIHelper.convertDpToPixelAsInt(25, getContext()));
								CustomLineIconView tmpIcon = CustomLineIconHelper.getCustomLineIcon(partialTrip.getLine().getNumber(), getContext());
		            			
								tmpIcon.setPadding(UIHelper.convertDpToPixelAsInt(10, getContext()), 0, UIHelper.convertDpToPixelAsInt(30, getContext()), 0);
		            			lineList.addView(tmpIcon,param);
		            			
		            		} else {
		            			lineList.addView(getImageWithNameView(getContext(),partialTrip));
		            		}

							// In the Companion4 layout, a divider is added after each drawn leg
							// except the last index. It is left out when the drawable is missing
							// or the next leg has mot 97. Legs skipped above return before
							// reaching this, so they add no divider.
							if ("Companion4".equalsIgnoreCase(tripViewType) && i != trip.getPartialTripCount()-1) {
								LinearLayout.LayoutParams divParam = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
								ImageWithNameView divIconView = new ImageWithNameView(getContext());
								int ltrSpacingPx = UIHelper.convertDpToPixelAsInt(5, getContext());
								divIconView.setPadding(ltrSpacingPx, 0,0,0);

								int divResId = this.getResources().getIdentifier("divider_icon_vec", "drawable", getContext().getPackageName());
								if (divResId > 0 && trip.getPartialTrip(i+1).getMot()!=97){
									divIconView.setLine(divResId, "");
									lineList.addView(divIconView, divParam);
								}
							}
		            	}
		    		}
				}
				
				// Shows the "next departures available" group only when the trip reports further
				// realtime departures. The icon and text are filled in only when the group is
				// shown.
				if (realtimeDeparturesGroup!=null) {
					if (!trip.hasNextRealtimeDepartures()) {
						realtimeDeparturesGroup.setVisibility(LinearLayout.GONE);
					} else {
						realtimeDeparturesGroup.setVisibility(LinearLayout.VISIBLE);
						
						Bitmap bm = ImageHelper.getBitmap(getContext(),"realtime_departures");
						realtimeDeparturesIcon.setImageBitmap(bm);
						realtimeDeparturesText.setText(getContext().getString(R.string.next_departures_available));	
					}
				}
				
				// INVISIBLE keeps the icon's space, so the row does not shift between monitored
				// and unmonitored trips.
				if (AppConfig.getInstance().TripView_ShowCustomRealtimeIcon
					&&	realtimeDeparturesIcon != null) {
					if (trip.isRealTimeMonitored()) {
						realtimeDeparturesIcon.setVisibility(ImageView.VISIBLE);
					} else {
						realtimeDeparturesIcon.setVisibility(ImageView.INVISIBLE);
					}
				}
				
				if (optValueIndicatorIcon!=null) {
					if (showOptValueIndicator) {
						optValueIndicatorIcon.setVisibility(ImageView.VISIBLE);
					} else {
						optValueIndicatorIcon.setVisibility(ImageView.GONE);
					}
				}
				
				// At most one notice view is added: the icon of the trip's most important note
				// plus a generic warning text. Its content description is set so
				// createContentDescription can append it.
				if (additionalInfos!=null) {
					this.additionalInfos.removeAllViews();
					
					if (!AppConfig.getInstance().TripOverview_HideNotifications &&
						(trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || trip.hasReports())) {
						
						Note note= trip.getMostImportantNote();
						Bitmap noteBitmap = getIconForNote(getContext(),note);
						String infotext = getContext().getString(R.string.hints_available_warning);
						
						
						
						ImageWithNameView additionalView = new ImageWithNameView(getContext(),14);
						// bottom padding below the warning icon
						additionalView.setPadding(0,0,0,UIHelper.convertDpToPixelAsInt(5, getContext()));

						int resId = this.getResources().getIdentifier("trip_view_additional_info_text_color", 
								 "color", getContext().getPackageName());
						if (resId>0){
							additionalView.setTextColor(
									getContext().getResources().getColor(resId));
						}
						
						
						additionalView.setLine(noteBitmap,infotext);
						if (AppConfig.getInstance().Layout_RTL){
							additionalView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
						}
						additionalView.setContentDescription(infotext);
						
						this.additionalInfos.addView(additionalView);
					} 
				
				}
				// Only the first ticket target found is filled: the Companion4 ticket layout, then
				// the ticket frame, then the plain ticket text. The first two go through the
				// ticketing customizer and the last through the trips customizer.
				if (ticketCompanion4Layout != null){
					AppConfig
					.getInstance()
					.Ticketing_Customizer
					.refreshTicketInfoCompanion4(ticketCompanion4Layout,trip);
				}else if (ticketInfoFrame!=null) {
					AppConfig
					.getInstance()
					.Ticketing_Customizer
					.refreshTicketInfo(ticketInfoFrame,trip);
				} else if (ticketInfo!=null) {
					AppConfig
						.getInstance()
						.Trips_Customizer
						.refreshTicketInfo(ticketInfo,trip);
				}
				
				
				// The builder receives this whole view and fills the description itself, often
				// through setDescription. Without a builder, the description field keeps whatever
				// visibility it had before.
				if (tripDescription!=null && descriptionBuilder!=null) {
					tripDescription.setVisibility(View.VISIBLE);
					
				    descriptionBuilder.setTripDescription(this);
				}			
				
				if (itTripLayout != null) {
					float totalDistance = 0;
					long totalDuration = 0;
					// Only cycle-trip legs count. The distance is treated as metres, so 2345 shows
					// as "2.3km" through the "#.#" format.
					for (PartialTrip pt : trip.getPartialTrips()) {
						if (pt.isCycleTrip()) {
							totalDistance += pt.getITDistance();
							totalDuration += pt.getArrivalStamp() - pt.getDepartureStamp();
							// This checks the running total, not the leg. When the times sum to
							// zero so far, a duration is estimated from the distance added up so
							// far.
							if (totalDuration == 0) {
								totalDuration += Trip.estimateDuration(totalDistance, pt.getMot());
							}
						}
					}
					int resTripDistance = this.getResources().getIdentifier("it_trip_distance", "id", getContext().getPackageName());
					if (resTripDistance > 0) {
						DecimalFormat df = new DecimalFormat("#.#");
						((TextView) itTripLayout.findViewById(resTripDistance)).setText(df.format(totalDistance/1000) + "km");
					}
					int resTripDuration = this.getResources().getIdentifier("it_trip_duration", "id", getContext().getPackageName());
					if (resTripDuration > 0) {
						((TextView)itTripLayout.findViewById(resTripDuration))
								.setText(DateTimeHelper.getDurationString(totalDuration, true));
					}
					int resTripLabel = this.getResources().getIdentifier("it_trip_label","id",getContext().getPackageName());
					if(resTripLabel > 0) {
						((TextView) itTripLayout.findViewById(resTripLabel)).setText(I18n.getMot(107));
					}
					// The cycle-trip block hides itself when no cycle leg added any distance or
					// duration.
					if (totalDistance == 0 && totalDuration == 0) {
						itTripLayout.setVisibility(GONE);
					} else {
						itTripLayout.setVisibility(VISIBLE);
					}
				} 
									
				 // Runs after all standard fields are set, so the customizer can override any of
				 // them.
				 if (customizer!=null) {
					customizer.refreshView();
				}
			}
			
			requestLayout();
			if (trip!=null) {
				createContentDescription();
			}
		}

		/**
		 * True only when via walks are enabled in config and the trip has at least one via. Then
		 * it is true for the first via's leg and the leg before it. Example: first via index 3
		 * makes legs 2 and 3 visible.
		 */
		private boolean shouldWalkBeVisibleForVia(int i) {
			boolean showWalkForVia = AppConfig.getInstance().TripOverview_Show_Walks_ForVia;
			if(!showWalkForVia){
				return false;
			}

			if(trip.getViaIndices().size()==0){
				return false;
			}
			
			int fisrtVia = trip.getViaIndices().get(0);
			
			return i==fisrtVia||i==fisrtVia-1;
		}
		
		private void createContentDescription() {
			// builds the accessibility content description
			StringBuilder desc = new StringBuilder();
			
			// Always reads the realtime stamps, even in DelayOnly mode where the visible times are
			// planned. The description can therefore differ from the displayed times.
			if (departureTime!=null ) {
				String departureTimeStr = DateTimeHelper.getTimeString(
										trip.getRealtimeDepartureStamp(),
										getContext().getString(R.string.timeformat));
				
				desc.append(getResources().getString(R.string.departure));
				desc.append(" ");
				desc.append(departureTimeStr);
				desc.append(".");
			}
			
			if (arrivalTime!=null) {
				 String arrivalTimeStr = DateTimeHelper.getTimeString(
						 						trip.getRealtimeArrivalStamp(),
				 								getContext().getString(R.string.timeformat));
				
				 desc.append(getResources().getString(R.string.arrival));
				 desc.append(" ");
				 desc.append(arrivalTimeStr);
				 desc.append(".");
	        }
			
			// Uses the text the duration field already shows, so it depends on refreshView having
			// set it first.
			if (duration!=null) {
				desc.append(getResources().getString(R.string.trip_view_description_duration));
				desc.append(" ");
				desc.append(duration.getText());
				desc.append(".");
			}


		    // Legs with mot 99 or 100 add the walk phrase, and other legs add the take-transport
		    // phrase with the line name. A mot 97 leg adds nothing and also skips the next leg, so
		    // each pair adds a single ".". Unlike the icon row, this loop applies no via or config
		    // filtering.
		    for(int i = 0; i< trip.getPartialTripCount();i++) {
			    PartialTrip partialTrip = trip.getPartialTrip(i);
			    
			    if(partialTrip.getMot() ==100 || partialTrip.getMot()==99) {
			    	desc.append(getResources().getString(R.string.trip_view_description_walk));
			    	desc.append(" ");
			    } else if (partialTrip.getMot()==97){
					i++;
				} else {
			    	desc.append(getResources().getString(R.string.trip_view_description_take_pt));	
			    	desc.append(" ");
			    	desc.append(partialTrip.getLineName());
			    }
			    desc.append(".");
		    }
			
			// Appends the content description of each notice view built in refreshView.
			if (additionalInfos!=null) {
				for(int i = 0; i< additionalInfos.getChildCount();i++) {
					View v =additionalInfos.getChildAt(i);
					 desc.append(v.getContentDescription());
				}
			}
			this.setContentDescription( desc.toString()); 
		}
		
		/**
		 * Null or empty text hides the field. Any other text is parsed as HTML, so markup in the
		 * string is rendered, not shown literally.
		 */
		public void setDescription(String description) {
			if (description==null || description.length()==0) {
				tripDescription.setVisibility(View.GONE); 
			} else {
				tripDescription.setText(Html.fromHtml(description));
				tripDescription.setVisibility(View.VISIBLE); 
			}
			
		}
		
		public void setDescriptionBuilder(TripViewIndivilualizationBuilder descriptionBuilder) {
			this.descriptionBuilder = descriptionBuilder;
		}
		

		/**
	     * Enable or disable the click feedback in {@link TripView}
	     * @param isEnabled
	     */
		public void setTouchFeedbackEnabled(boolean isEnabled) {
			this.isTouchFeedbackEnabled = isEnabled;
		}
		
	    /**
	     * Re-reads the customizer from AppConfig on each call and gives it this view before
	     * refreshing. customizer.refreshView at the end of the refresh can therefore use it.
	     */
	    public void setTrip(Trip trip) {
	        this.trip = trip;
	        customizer = AppConfig.getInstance().TripView_Customizer;
	        if (customizer !=null) {
	        	customizer.setTripView(this);
	        }
	        
	        refreshView();
	    }
	    
	    /**
	     * Lets callers supply a trip description. refreshView calls setTripDescription with this
	     * TripView only when the layout has a description field.
	     */
	    public static interface TripViewIndivilualizationBuilder {
			public void setTripDescription(View view);
			public Map<String,String> getIndividualizationAttributes();
		}
}
