/*
 * Shows live vehicle positions on a map layer by polling vehicle-location requests and turning
 * each returned vehicle into a point with a delay label. requestPoints turns the current center
 * and zoom into a world-coordinate box and a set of mot filters, then schedules sendRequestTask.
 * sendRequest issues the request, and onResponseReceived merges the vehicles into the layer's
 * points and schedules the next poll three seconds later. The polling chain ends when
 * stopRequestTimer sets cancelRequests and drops the pending task, when the layer is invisible, or
 * when the settings allow no mot. A layer built for a line or a partial trip skips the mot,
 * realtime and zoom filters.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.filter.MapFilter;
import com.ixvatro.common.map.filter.VelocMapFilter;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.http.veloc.VelocRequest;

import java.util.ArrayList;
import java.util.HashSet;

public class VehicleLocationLayer extends PointLayer implements IHttpListener
{
	/**
	 * Lookup table indexed by raw mot number, giving the converted mot used for point types and
	 * for matching against settings; when null, mot values are used unchanged.
	 */
	private final int[] motIcons = AppConfig.getInstance().Map_VehicleLocationLayer_Conversion_Array;

	/**
	 * Half the view size in world units, recomputed by setViewPort and requestPoints.
	 */
	private double dx;
	private double dy;

	/**
	 * Set from the configured filter list; when present and disabled, hideVehiclePositions hides
	 * the layer.
	 */
	private VelocMapFilter velocMapFilter = null;

	/**
	 * If set to true, vehicles without realtime information will be added, otherwise not.
	 */
	public boolean showVehiclesWithoutRealtime = true;

	/**
	 * Minimum delay time for a vehicle to show
	 */
	public int minDelayTimeForVehicleToShow = 0;

	/**
	 * Text padding inside the delay box, converted from dp to pixels.
	 */
	private int calculatedXPadding = dpToPx(5);
	private int calculatedYPadding = dpToPx(1);

	/**
	 * Corners of the request box in world coordinates, written by setViewPort and requestPoints
	 * and read by sendRequest.
	 */
	private Point minPoint = new Point();
	private Point maxPoint = new Point();

	/**
	 * A no-argument Handler binds to the constructing thread's looper, so every poll runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Mot numbers sent as the request filter: setMotFiltersFromSettings adds mots 0 and 1, and
	 * requestPoints adds or removes 2, 3, 5 and 7 depending on zoom.
	 */
	private HashSet<Integer> motFilters = new HashSet<Integer>();
	// Null until settings are given.
	private ArrayList<Integer> motFilterFromSettings = null;

	/**
	 * Posted by startRequestTimer and after each response; removed by stopRequestTimer.
	 */
	private final Runnable sendRequestTask = new Runnable()
	{
		@Override
		public void run()
		{
			sendRequest();
		}
	};

	/**
	 * False for line or trip layers, which then accept every vehicle regardless of realtime flag,
	 * mot or zoom.
	 */
	private boolean applyVelocFilters = true;

	private PartialTrip partialTrip;

	private Line line;

	private int minZoomlevelToShow;

	public VehicleLocationLayer(Context context,
		MapConfiguration config, int myLayerID, boolean startFileAcquisitionNow, Line line, PartialTrip partialTrip,
		ArrayList<Integer> motFilterList)
	{
		super(context, config, myLayerID, startFileAcquisitionNow);

		// When several VelocMapFilters are configured, the last one in the list wins.
		if(AppConfig.getInstance().Map_Filter_List != null
			&& AppConfig.getInstance().Map_Filter_List.size() > 0)
		{
			for(MapFilter filter : AppConfig.getInstance().Map_Filter_List)
			{
				if(filter instanceof VelocMapFilter)
				{
					this.velocMapFilter = (VelocMapFilter)filter;
				}
			}
		}

		this.line = line;
		this.partialTrip = partialTrip;

		// This flag must be set before setMotFiltersFromSettings runs at the end, because that
		// method returns early when filters are off.
		if(line != null || partialTrip != null)
		{
			applyVelocFilters = false;
		}

		minZoomlevelToShow = 12;

		// The paints and font metrics are created once here and reused on every draw in
		// additionalDrawings.
		delayBoxPaint = new Paint();
		fm = new Paint.FontMetrics();
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(dpToPx(12));
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.getFontMetrics(fm);

		setMotFiltersFromSettings(motFilterList);
	}

	@Override
	protected Bitmap getIcon(InteractablePoint interactablePoint)
	{
		// Falls back to the "map_type_" plus point type resource when no customizer is configured
		// or when it returns null.
		if(AppConfig.getInstance().Map_IconCustomizer != null)
		{
			Bitmap icon = AppConfig.getInstance().Map_IconCustomizer.generateVelocIcon(interactablePoint.odv, context);

			if(icon != null)
			{
				return icon;
			}
			else
			{
				return ImageHelper.getBitmap(context, "map_type_" + interactablePoint.odv.getType());
			}
		}
		else
		{
			return ImageHelper.getBitmap(context, "map_type_" + interactablePoint.odv.getType());
		}
	}

	/**
	 * Merges a response into the layer: known vehicle IDs get a new delay tag and position, new
	 * vehicles become points, and any existing point left unmatched is removed.
	 */
	@Override
	public void onResponseReceived(HttpRequest source)
	{
		if(source instanceof VelocRequest)
		{
			VelocRequest request = (VelocRequest)source;

			ArrayList<Veloc> vehicles = request.getVehicles();

			// Starts as a copy of every current point; each matched vehicle is taken out, so the
			// points left over belong to vehicles missing from this response or skipped by the
			// filters below.
			ArrayList<InteractablePoint> pointsToRemove = new ArrayList<InteractablePoint>(getPoints());

			for(Veloc veloc : vehicles)
			{
				boolean found = false;

				// Only filtering layers drop vehicles without realtime data, and only when
				// showVehiclesWithoutRealtime is false.
				if(applyVelocFilters && !showVehiclesWithoutRealtime && !veloc.isRealtimeAvailable())
				{
					continue;
				}

				// When there is no trip or no trip code, every vehicle passes; otherwise only
				// vehicles with the same trip code pass.
				if((partialTrip == null || partialTrip.getTripCode() == null)
					|| (partialTrip.getTripCode() != null && veloc.getTripCode() != null && partialTrip.getTripCode().equals(veloc.getTripCode())))
				{
					// Converted mot 1 is hidden below zoom 2 and converted mot 3 below zoom 3; a
					// raw mot of 0 or less skips this check.
					if((applyVelocFilters && veloc.getMot() > 0)
						&& (
						(getMotConversion(veloc.getMot()) == 1 && getZoomlevel() < 2)
							|| (getMotConversion(veloc.getMot()) == 3 && getZoomlevel() < 3)))
					{
						continue;
					}

					// Sign for the label: "-" for a negative delay, " " for zero, "+" otherwise.
					String s_delay = "+";
					if(veloc.getDelay() < 0)
					{
						s_delay = s_delay.replace("+", "-");
					}
					else if(veloc.getDelay() == 0)
					{
						s_delay = s_delay.replace("+", " ");
					}
					// The tag holds the absolute delay divided by 60 with integer division, e.g.
					// delay -150 gives "DELAY_-2", 45 gives "DELAY_+0" and 0 gives "DELAY_ 0".
					int delayMinutes = Math.abs(veloc.getDelay());

					for(InteractablePoint pointInList : getPoints())
					{
						if(pointInList.odv.getID() != null)
						{
							if(pointInList.odv.getID().equals(veloc.getId()))
							{
								pointsToRemove.remove(pointInList);

								found = true;

								// replace the existing delay tag, if any
								String delayTag = "";
								for(String tag : pointInList.odv.getTags())
								{
									if(tag.contains("DELAY_"))
									{
										delayTag = tag;
										break;
									}
								}
								// If no delay tag was found, this tries to remove an empty string
								// instead, which changes the tags only if such an entry exists.
								pointInList.odv.getTags().remove(delayTag);
								pointInList.odv.addTag("DELAY_"+s_delay+(delayMinutes / 60));
								pointInList.odv.setCoords(veloc.getCurrentLocation().getCoordX(),
									veloc.getCurrentLocation().getCoordY());
								break;
							}
						}
					}

					// For a new vehicle, the label, type and name are set on the Veloc's own
					// location object, which then becomes the layer point.
					if(found == false)
					{
						veloc.getCurrentLocation().addTag("DELAY_" + s_delay + (delayMinutes / 60));

						if(line != null)
						{
							// The point type is "veloc_" plus the mot, with "_rt" appended when
							// realtime data is available, e.g. "veloc_5_rt"; a line mot of -1
							// gives "veloc_unknown". getIcon then looks up "map_type_" plus this
							// type.
							String motType = line.getMotType() != -1 ? String.valueOf(line.getMotType()) : "unknown";
							if(veloc.isRealtimeAvailable())
							{
								veloc.getCurrentLocation().setType("veloc_" + motType + "_rt");
							}
							else
							{
								veloc.getCurrentLocation().setType("veloc_" + motType);
							}

							String lineText = line.getNumber();
							if(lineText == null)
								lineText = line.getName();
							String directionText = line.getDescription();
							// The config flag Map_VehicleLocationLayer_UseDestination forces the
							// destination even when a description exists.
							if(directionText == null || AppConfig.getInstance().Map_VehicleLocationLayer_UseDestination)
								directionText = line.getDestination();

							veloc.getCurrentLocation().setName(lineText + " - " + directionText);

							if(veloc.getProductIdentifier() != null)
							{
								veloc.getCurrentLocation().setAdditionalName(veloc.getProductIdentifier());
							}
							veloc.getCurrentLocation().addAttribute("LineNumber", lineText);
						}
						else
						{
							// Without a line, the mot comes from the vehicle and is converted
							// through motIcons unless it is -1.
							String motType = veloc.getMot() != -1 ? String.valueOf(getMotConversion(veloc.getMot())) : "unknown";
							if(veloc.isRealtimeAvailable())
							{
								veloc.getCurrentLocation().setType("veloc_" + motType + "_rt");
							}
							else
							{
								veloc.getCurrentLocation().setType("veloc_" + motType);
							}
							veloc.getCurrentLocation().setName(veloc.getLineText() + " - " + veloc.getDirectionText());
							if(veloc.getProductIdentifier() != null)
							{
								veloc.getCurrentLocation().setAdditionalName(veloc.getProductIdentifier());
							}

							veloc.getCurrentLocation().addAttribute("LineNumber", veloc.getLineText());
						}
						veloc.getCurrentLocation().setID(veloc.getId());
						int majorMot = veloc.getMot() != -1 ? getMotConversion(veloc.getMot()) : -1;
						veloc.getCurrentLocation().setMajorMot(majorMot);

						// Repeats the zoom rule from above on the converted mot, now for new
						// points; a vehicle with mot -1 has majorMot -1 and is never skipped here.
						if(applyVelocFilters
							&& (
							(majorMot == 1 && getZoomlevel() < 2)
								|| (majorMot == 3 && getZoomlevel() < 3)))
						{
							continue;
						}
						addPoint(veloc.getCurrentLocation());
					}
				}
			}

			// Vehicles absent from this response disappear from the map.
			for(InteractablePoint point : pointsToRemove)
			{
				removePoint(point.odv);
			}

			setNeedsRepaint();
			needsUpdatedPointsVisibility = true;

			// Only the response to the most recent request schedules the next poll, so a response
			// to an older request cannot start a second polling chain; a cancelRequests value set
			// by stopRequestTimer ends the chain.
			if(!cancelRequests && (lastRequest == null || source == lastRequest))
			{
				handler.postDelayed(sendRequestTask, 3000);
			}
		}
	}

	@Override
	public void onAborted(HttpRequest source)
	{

	}

	@Override
	public void onContentUpdate(HttpRequest source)
	{

	}

	/**
	 * Precondition: when motIcons is set, mot must be a valid index into it, which is why callers
	 * check for -1 or for values above 0 before converting.
	 */
	private int getMotConversion(int mot)
	{
		if(motIcons == null)
		{
			return mot;
		}
		return motIcons[mot];
	}

	private void updateVehiclePositions()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				removeAll();
			}
		}.execute();
	}

	private boolean cancelRequests = false;

	private VelocRequest lastRequest = null;

	/**
	 * Clears the cancel flag so that responses can reschedule polls again after a stopRequestTimer
	 * call.
	 */
	private void startRequestTimer(long millis)
	{
		cancelRequests = false;
		handler.postDelayed(sendRequestTask, millis);
	}

	private Paint delayBoxPaint;
	private Paint.FontMetrics fm;
	private Paint textPaint;

	/**
	 * Draws a white box with an orange border beside the icon, holding the delay label, e.g. "+3"
	 * or "-1".
	 */
	@Override
	protected void additionalDrawings(InteractablePoint interactablePoint, int lengthToSide, int sizeOfPort, Canvas myCanvas)
	{
		if(!AppConfig.getInstance().Map_VehicleLocationLayer_ShowDelay)
		{
			return;
		}

		// A point without a delay tag falls back to its description text.
		String delay = interactablePoint.odv.getDescription();
		for(String s : interactablePoint.odv.getTags())
		{
			if(s.contains("DELAY_"))
			{
				delay = s;
				break;
			}
		}

		delay = delay.replace("DELAY_","");

		boolean showDelay = false;

		// "+0" stands for a positive delay under 60 and is shown green only when configured; any
		// "-" is shown green and any other "+" orange. The " 0" produced by a zero delay contains
		// neither sign, so no box is drawn.
		if(delay.equals("+0"))
		{
			if(AppConfig.getInstance().Map_VehicleLocationLayer_ShowDelayIfOnTime)
			{
				textPaint.setColor(Color.GREEN);
				showDelay = true;
			}
		}
		else if(delay.contains("-"))
		{
			textPaint.setColor(Color.GREEN);
			showDelay = true;
		}
		else if(delay.contains("+"))
		{
			textPaint.setColor(Color.parseColor("#fffc6621"));
			showDelay = true;
		}

		// Extra box width in pixels; labels longer than two characters, such as "+12", get 40.
		int boxWidth = 25;

		if(!showDelay)
		{
			return;
		}

		if(delay.length() > 2)
		{
			boxWidth += 15;
		}

		// The box is lengthToSide tall. Its width is right minus left, (sizeOfPort * 2 + boxWidth)
		// - (sizeOfPort + 5) = sizeOfPort + boxWidth - 5.
		RectF rect = new RectF(interactablePoint.pixelX - interactablePoint.drawingOffset.x * sizeOfPort + sizeOfPort + 5,
			interactablePoint.pixelY - interactablePoint.drawingOffset.y * lengthToSide,
			interactablePoint.pixelX - interactablePoint.drawingOffset.x * sizeOfPort + sizeOfPort * 2 + boxWidth,
			interactablePoint.pixelY - interactablePoint.drawingOffset.y * lengthToSide + lengthToSide);

		// One paint is reused: the rectangle is first filled white, then the same rectangle is
		// stroked in orange as the border.
		delayBoxPaint.setStyle(Paint.Style.FILL);
		delayBoxPaint.setColor(Color.WHITE);
		myCanvas.drawRoundRect(rect, 0,0, delayBoxPaint);

		delayBoxPaint.setStyle(Paint.Style.STROKE);
		delayBoxPaint.setColor(Color.parseColor("#fffc6621")); // orange
		myCanvas.drawRoundRect(rect, 0,0, delayBoxPaint);

		// fm.top is negative, so subtracting it moves the baseline below the box top by the font's
		// top extent, which keeps the text inside the box.
		myCanvas.drawText(delay,
			interactablePoint.pixelX - interactablePoint.drawingOffset.x * sizeOfPort + sizeOfPort + calculatedXPadding,
			interactablePoint.pixelY - interactablePoint.drawingOffset.y * lengthToSide - fm.top - calculatedYPadding,
			textPaint);
	}

	@Override
	public void setMoving(boolean newMoving)
	{
		boolean oldMoving = isMoving();
		super.setMoving(newMoving);

		// When moving ends, the current points are dropped and a fresh request is made for the new
		// view; -1 keeps the current zoom.
		if(oldMoving && !newMoving)
		{
			stopRequestTimer();
			requestPoints(-1);
		}
	}

	/**
	 * With null input, or on a line/trip layer, the filters stay empty, and requests then go out
	 * without any mot filter. Settings that allow none of the mots at the current zoom request no
	 * vehicles. Only mots 0 and 1 are set here; requestPoints adds 2, 3, 5 and 7 depending on zoom.
	 */
	public void setMotFiltersFromSettings(ArrayList<Integer> motFilterFromSettings)
	{
		motFilters.clear();
		if(motFilterFromSettings == null)
		{
			return;
		}

		if(!applyVelocFilters)
		{
			return;
		}

		this.motFilterFromSettings = motFilterFromSettings;

		// The settings hold converted mot values, so each raw mot is converted before the lookup.
		if(this.motFilterFromSettings.contains(getMotConversion(0)))
		{
			motFilters.add(0);
		}
		if(this.motFilterFromSettings.contains(getMotConversion(1)))
		{
			motFilters.add(1);
		}
	}

	/**
	 * Stores the center and zoom, then recomputes the request box without sending a request;
	 * nothing is recomputed while moving, without a center or without a config.
	 */
	public void setViewPort(MapSurfaceView.MapViewPort mapViewPort)
	{
		this.setCenter(mapViewPort.center);
		this.setZoomlevel(mapViewPort.zoomLevel);

		if(getCenter() == null || isMoving() || config == null)
			return;

		try
		{
			Odv coord = getCenter();
			int zoomlevel = getZoomlevel();

			// Half the layer size in pixels divided by the pixel-to-world factor gives world
			// units, e.g. width 1000 with factor 0.25 gives dx 2000, so the box spans center x
			// ±2000.
			dx = (this.getWidth() / 2) /
				config.getZoomlevel(zoomlevel).getPixelToWorldFactorX();
			dy = (this.getHeight() / 2) /
				config.getZoomlevel(zoomlevel).getPixelToWorldFactorY();

			minPoint.x = (int)(coord.getCoordX() - dx);
			minPoint.y = (int)(coord.getCoordY() - dy);

			maxPoint.x = (int)(coord.getCoordX() + dx);
			maxPoint.y = (int)(coord.getCoordY() + dy);
		}
		catch(Exception e)
		{
			Log.e("setViewPort", e.getMessage());
		}
	}

	/**
	 * Recomputes the box for newZoomlevel (-1 means the current zoom), adjusts the mot filters by
	 * zoom and schedules a request 200 ms later.
	 */
	public void requestPoints(int newZoomlevel)
	{
		if(hideVehiclePositions())
		{
			return;
		}

		if(getCenter() == null || isMoving() || config == null)
			return;

		Odv coord = getCenter();
		int zoomlevel = getZoomlevel();

		if(newZoomlevel == -1)
		{
			newZoomlevel = zoomlevel;
		}

		dx = (this.getWidth() / 2) /
			config.getZoomlevel(newZoomlevel).getPixelToWorldFactorX();
		dy = (this.getHeight() / 2) /
			config.getZoomlevel(newZoomlevel).getPixelToWorldFactorY();

		minPoint.x = (int)(coord.getCoordX() - dx);
		minPoint.y = (int)(coord.getCoordY() - dy);

		maxPoint.x = (int)(coord.getCoordX() + dx);
		maxPoint.y = (int)(coord.getCoordY() + dy);

		// Example: at zoom 2, settings allowing mots 2 and 5 add 2 but remove 5; at zoom 3 both
		// are present.
		if(applyVelocFilters && motFilterFromSettings != null)
		{
			if(newZoomlevel > 1)
			{
				if(motFilterFromSettings.contains(getMotConversion(2)))
				{
					motFilters.add(2);
				}
				if(motFilterFromSettings.contains(getMotConversion(3)))
				{
					motFilters.add(3);
				}
			}
			else
			{
				motFilters.remove(new Integer(2));
				motFilters.remove(new Integer(3));
			}

			if(newZoomlevel > 2)
			{
				if(motFilterFromSettings.contains(getMotConversion(5)))
				{
					motFilters.add(5);
				}
				if(motFilterFromSettings.contains(getMotConversion(7)))
				{
					motFilters.add(7);
				}
			}
			else
			{
				motFilters.remove(new Integer(5));
				motFilters.remove(new Integer(7));
			}
		}

		startRequestTimer(200);
	}

	private void sendRequest()
	{
		// A configured customizer takes over completely, bypassing the visibility, hide and filter
		// checks below.
		if(AppConfig.getInstance().Map_VehicleLocationLayer_Customizer != null)
		{
			AppConfig.getInstance().Map_VehicleLocationLayer_Customizer.sendRequest(this, motFilters, line, minPoint, maxPoint);
		}
		else
		{
			if(!isVisible())
			{
				// Returning here sends nothing, so no response reschedules a poll, and polling
				// stays stopped until the next requestPoints.
				return;
			}

			if(hideVehiclePositions())
			{
				stopRequestTimer();
				return;
			}

			VelocRequest request = null;

			// A line request ignores the box and the mot filters.
			if(this.line != null)
			{
				request = new VelocRequest(line, this);
			}
			else
			{
				// Without settings, every mot is requested with a null filter; settings that leave
				// no mot allowed send nothing.
				if(motFilters.size() == 0 && motFilterFromSettings == null)
				{
					request = new VelocRequest(minDelayTimeForVehicleToShow, null, minPoint, maxPoint, this);
				}
				else if(motFilters.size() == 0)
				{
					return;
				}
				else
				{
					request = new VelocRequest(minDelayTimeForVehicleToShow, motFilters, minPoint, maxPoint, this);
				}
			}

			// Recorded before start so that onResponseReceived can recognise this as the latest
			// request.
			lastRequest = request;
			request.start();
		}
	}

	/**
	 * Clears the points when visible, blocks rescheduling by in-flight responses and drops any
	 * pending task; an in-flight response still merges its vehicles.
	 */
	public void stopRequestTimer()
	{
		if(isVisible())
		{
			removeAll();
		}

		cancelRequests = true;
		handler.removeCallbacks(sendRequestTask);
	}

	public synchronized void updateVisibility(int newZoomlevel)
	{
		// A center of (-1,-1) makes the map view update all layers before the refresh.
		if(getCenter().getCoordX() == -1 && getCenter().getCoordY() == -1)
		{
			this.myMapView.updateAllLayers();
		}

		removeAll();

		stopRequestTimer();

		requestPoints(newZoomlevel);
	}

	/**
	 * True below the configured vehicle-sharing minimum zoom (-1 turns that check off) or when the
	 * veloc map filter is disabled.
	 */
	public boolean hideVehiclePositions()
	{
		if(AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel != -1
			&& getZoomlevel() < AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel)
		{
			return true;
		}

		if(velocMapFilter != null && !velocMapFilter.isEnabled())
		{
			return true;
		}

		return false;
	}

	@Override
	public void disableHighlight(Odv intelligentPoint)
	{
		super.disableHighlight(intelligentPoint);

		// Clears this layer's own highlight reference after the base class has handled the point.
		highlightedPoint = null;
	}

	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);

		// A new size changes the request box, so the points are cleared and requested again.
		updateVisibility(getZoomlevel());
	}
}
