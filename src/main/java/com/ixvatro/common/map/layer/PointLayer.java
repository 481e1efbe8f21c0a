package com.ixvatro.common.map.layer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MapPointListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.map.tooltip.DisruptionTooltip;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.http.interactivenetplan.InteractiveNetplanPoint;
import com.ixvatro.efa.http.interactivenetplan.NetPlanPointCoordinateRequest;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * Layer of points (stops, POIs, vehicles, ...) drawn as icons. A tap on a point opens its tooltip
 * and tells the MapPointListener; a tap on an open tooltip goes to the tooltip. A long press on the
 * map asks the map view for its context menu at that place.
 */
public class PointLayer extends RotatableLayer
{
	/**
	 * A point on the layer: its Odv, where it was drawn last and its open tooltip, if any.
	 */
	public static class InteractablePoint
	{
		public final Odv odv;
		/**
		 * Screen position of the point, set on each draw.
		 */
		public int pixelX = -1;
		public int pixelY = -1;
		/**
		 * Where the point lies on its icon, as a fraction of the icon's width and height; (0.5,
		 * 0.5) centres the icon on the point.
		 */
		public final PointF drawingOffset = new PointF(0.5f, 0.5f);

		private Bitmap drawnIcon = null;
		private Bitmap customTooltipHeaderIcon = null;
		private boolean showHighlight = false;
		private Tooltip tooltip = null;

		protected InteractablePoint(Odv odv)
		{
			this.odv = odv;
		}

		/**
		 * @return the icon the point's Odv brings along, or null
		 */
		public Bitmap getIcon()
		{
			return odv.getIcon();
		}

		public ArrayList<String> getPointTags()
		{
			return odv.getTags();
		}

		public Tooltip getTooltip()
		{
			return tooltip;
		}

		public void setCustomTooltipHeaderIcon(Bitmap icon)
		{
			customTooltipHeaderIcon = icon;
		}

		public void setShowHighlight(boolean showHighlight)
		{
			this.showHighlight = showHighlight;
		}

		/**
		 * null closes the tooltip.
		 */
		public void setTooltip(Tooltip tooltip)
		{
			if (this.tooltip != null && this.tooltip != tooltip)
				this.tooltip.aboutToHide();

			this.tooltip = tooltip;
		}
	}

	private static final int TOUCH_SLOP_DP = 8;

	protected Context context;
	protected MapSurfaceView myMapView = null;

	/**
	 * Point drawn with a highlight ring, e.g. the vehicle the user follows.
	 */
	public Odv highlightedPoint = null;

	/**
	 * Set when the set of points changed outside a draw; the next heartbeat asks for a repaint.
	 */
	protected boolean needsUpdatedPointsVisibility = false;

	/**
	 * When false, a progress dialog is shown while the name of a long-pressed place is resolved.
	 */
	public boolean hideLoadingDialog = false;

	/**
	 * The map shows the interactive network plan: a long press picks the station drawn there
	 * instead of a geographic position.
	 */
	public boolean isInteractiveNetPlan = false;

	private final ArrayList<InteractablePoint> points = new ArrayList<InteractablePoint>();
	private final Odv center = new Odv();
	private int zoomlevel = 0;
	private double factorX = 0;
	private double factorY = 0;
	private int width = 0;
	private int height = 0;
	private boolean isMoving = false;

	/**
	 * Passed on to the TooltipFactory as the tooltips' parameter.
	 */
	private final int tooltipResId;
	private final boolean turnable;
	private final boolean showTooltips;

	private TooltipListener tooltipListener = null;
	private MapPointListener mapPointListener = null;

	private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private float touchDownX = -1;
	private float touchDownY = -1;

	/**
	 * @param tooltipResId handed to the TooltipFactory for the tooltips of this layer
	 * @param turnable     icons turn with the map instead of staying upright
	 */
	public PointLayer(Context context, MapConfiguration config, int tooltipResId, boolean turnable)
	{
		this(context, config, tooltipResId, turnable, true);
	}

	/**
	 * @param showTooltips false: a tap on a point only tells the MapPointListener
	 */
	public PointLayer(Context context, MapConfiguration config, int tooltipResId, boolean turnable, boolean showTooltips)
	{
		super(config);
		this.context = context;
		this.tooltipResId = tooltipResId;
		this.turnable = turnable;
		this.showTooltips = showTooltips;

		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(dpToPx(3));
		highlightPaint.setColor(Color.rgb(255, 140, 0));
	}

// --------------------------------------------------------------------------------------------
// points
// --------------------------------------------------------------------------------------------

	public InteractablePoint addPoint(Odv odv)
	{
		return addPoint(odv, false);
	}

	/**
	 * @param openTooltip open the point's tooltip right away
	 */
	public InteractablePoint addPoint(Odv odv, boolean openTooltip)
	{
		InteractablePoint point = new InteractablePoint(odv);

		synchronized (points)
		{
			points.add(point);
		}

		if (openTooltip)
			openTooltip(point);

		needsUpdatedPointsVisibility = true;
		setNeedsRepaint();
		return point;
	}

	public boolean containsPoint(Odv odv)
	{
		synchronized (points)
		{
			for (InteractablePoint point : points)
			{
				if (point.odv.equals(odv))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live list; lock it while iterating from another thread.
	 */
	public ArrayList<InteractablePoint> getPoints()
	{
		return points;
	}

	public void removeAll()
	{
		synchronized (points)
		{
			for (InteractablePoint point : points)
				point.setTooltip(null);

			points.clear();
		}
		setNeedsRepaint();
	}

	/**
	 * Removes every point whose Odv equals the given one.
	 */
	public void removePoint(Odv odv)
	{
		synchronized (points)
		{
			for (int i = points.size() - 1; i >= 0; i--)
			{
				if (points.get(i).odv.equals(odv))
				{
					points.get(i).setTooltip(null);
					points.remove(i);
				}
			}
		}
		setNeedsRepaint();
	}

	/**
	 * Drops the icons drawn so far, so that they are looked up again.
	 */
	public void resetPointIcons()
	{
		synchronized (points)
		{
			for (InteractablePoint point : points)
				point.drawnIcon = null;
		}
		setNeedsRepaint();
	}

	public void disableHighlight(Odv odv)
	{
		synchronized (points)
		{
			for (InteractablePoint point : points)
			{
				if (point.odv.equals(odv))
					point.setShowHighlight(false);
			}
		}
		setNeedsRepaint();
	}

// --------------------------------------------------------------------------------------------
// drawing
// --------------------------------------------------------------------------------------------

	/**
	 * The point's own icon, else the drawable "map_type_" plus its type, else the drawable named
	 * like its type.
	 */
	protected Bitmap getIcon(InteractablePoint interactablePoint)
	{
		Bitmap icon = interactablePoint.getIcon();

		if (icon == null && interactablePoint.odv.getType() != null)
		{
			icon = ImageHelper.getBitmap(context, "map_type_" + interactablePoint.odv.getType());

			if (icon == null)
				icon = ImageHelper.getBitmap(context, interactablePoint.odv.getType());
		}
		return icon;
	}

	/**
	 * Hook for subclasses that draw more next to a point's icon.
	 *
	 * @param lengthToSide height of the icon
	 * @param sizeOfPort   width of the icon
	 */
	protected void additionalDrawings(InteractablePoint interactablePoint, int lengthToSide, int sizeOfPort, Canvas myCanvas)
	{
	}

	@Override
	public void drawLayer(Canvas canvas)
	{
		setNeedsRepaint(false);

		if (context == null || factorX == 0 || zoomlevel < getMinVisibleZoomlevel() || zoomlevel > getMaxVisibleZoomlevel())
			return;

		synchronized (points)
		{
			for (InteractablePoint point : points)
			{
				updatePixelPosition(point);

				if (point.drawnIcon == null)
					point.drawnIcon = getIcon(point);

				Bitmap icon = point.drawnIcon;
				int iconWidth = icon != null ? icon.getWidth() : 0;
				int iconHeight = icon != null ? icon.getHeight() : 0;

				// Points well outside the view are skipped.
				if (point.pixelX < -iconWidth || point.pixelX > getWidth() + iconWidth
						|| point.pixelY < -iconHeight || point.pixelY > getHeight() + iconHeight)
					continue;

				float left = point.pixelX - point.drawingOffset.x * iconWidth;
				float top = point.pixelY - point.drawingOffset.y * iconHeight;

				if (point.showHighlight || point.odv.equals(highlightedPoint))
				{
					float radius = Math.max(iconWidth, iconHeight) / 2f + dpToPx(4);
					canvas.drawCircle(left + iconWidth / 2f, top + iconHeight / 2f, radius, highlightPaint);
				}

				if (icon != null)
				{
					if (turnable && getRotation() != 0)
					{
						canvas.save();
						canvas.rotate(-getRotation(), point.pixelX, point.pixelY);
						canvas.drawBitmap(icon, left, top, iconPaint);
						canvas.restore();
					}
					else
						canvas.drawBitmap(icon, left, top, iconPaint);
				}

				additionalDrawings(point, iconHeight, iconWidth, canvas);
			}
		}
	}

	@Override
	public void drawTooltips(Canvas canvas)
	{
		synchronized (points)
		{
			for (InteractablePoint point : points)
			{
				Tooltip tooltip = point.getTooltip();

				if (tooltip != null && point.pixelX != -1)
				{
					int iconHeight = point.drawnIcon != null ? point.drawnIcon.getHeight() : 0;
					int top = (int) (point.pixelY - point.drawingOffset.y * iconHeight);
					tooltip.setTarget(point.pixelX, top);
					tooltip.draw(canvas, point.pixelX, top);
				}
			}
		}
	}

	/**
	 * Screen position of the point: offset from the centre in pixels, rotated about the rotation
	 * centre and, during a pinch, scaled about the zoom centre.
	 */
	private void updatePixelPosition(InteractablePoint point)
	{
		double x = toPixelX(point.odv.getCoordX());
		double y = toPixelY(point.odv.getCoordY());

		double deltaX = x - rotationCenterX;
		double deltaY = y - rotationCenterY;
		x = rotationCenterX + getRotatedX(deltaX, deltaY, getRotation());
		y = rotationCenterY + getRotatedY(deltaX, deltaY, getRotation());

		if (scaleFactor > 0)
		{
			x = zoomCenterX + (x - zoomCenterX) * scaleFactor;
			y = zoomCenterY + (y - zoomCenterY) * scaleFactor;
		}

		point.pixelX = (int) Math.round(x);
		point.pixelY = (int) Math.round(y);
	}

// --------------------------------------------------------------------------------------------
// touch
// --------------------------------------------------------------------------------------------

	/**
	 * A tap that did not move the map goes first to an open tooltip, then to the topmost point under
	 * the finger. A tap on empty map closes the tooltips of this layer but is not consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isVisible())
			return false;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchDownX = event.getX();
			touchDownY = event.getY();
			return false;
		}

		if (event.getAction() != MotionEvent.ACTION_UP || isMoving)
			return false;

		int slop = dpToPx(TOUCH_SLOP_DP);
		if (Math.abs(event.getX() - touchDownX) > slop || Math.abs(event.getY() - touchDownY) > slop)
			return false;

		int x = (int) event.getX();
		int y = (int) event.getY();

		synchronized (points)
		{
			for (InteractablePoint point : points)
			{
				if (point.getTooltip() != null && point.getTooltip().onClicked(x, y))
				{
					setNeedsRepaint();
					return true;
				}
			}
		}

		InteractablePoint touched = getPointAt(x, y);
		if (touched != null)
		{
			if (mapPointListener != null)
				mapPointListener.onPointClicked(touched.odv);

			openTooltip(touched);
			return true;
		}

		closeTooltips(null);
		return false;
	}

	/**
	 * The topmost (last drawn) point whose icon, or a small square without icon, holds (x, y).
	 */
	protected InteractablePoint getPointAt(int x, int y)
	{
		int minSize = dpToPx(2 * TOUCH_SLOP_DP);

		synchronized (points)
		{
			for (int i = points.size() - 1; i >= 0; i--)
			{
				InteractablePoint point = points.get(i);

				if (point.pixelX == -1 && point.pixelY == -1)
					continue;

				int iconWidth = Math.max(point.drawnIcon != null ? point.drawnIcon.getWidth() : 0, minSize);
				int iconHeight = Math.max(point.drawnIcon != null ? point.drawnIcon.getHeight() : 0, minSize);
				float left = point.pixelX - point.drawingOffset.x * iconWidth;
				float top = point.pixelY - point.drawingOffset.y * iconHeight;

				if (x >= left && x <= left + iconWidth && y >= top && y <= top + iconHeight)
					return point;
			}
		}
		return null;
	}

	/**
	 * Listener for a GestureDetector on the map view: a long press asks the map for its context
	 * menu at the pressed place.
	 */
	public GestureDetector.OnGestureListener getGestureListener()
	{
		return new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public void onLongPress(MotionEvent event)
			{
				if (myMapView == null || factorX == 0 || factorY == 0)
					return;

				// Undo the rotation about the rotation centre, then convert pixels to world units.
				double deltaX = event.getX() - rotationCenterX;
				double deltaY = event.getY() - rotationCenterY;
				double pixelX = rotationCenterX + getRotatedX(deltaX, deltaY, -getRotation());
				double pixelY = rotationCenterY + getRotatedY(deltaX, deltaY, -getRotation());
				double worldX = center.getCoordX() + (pixelX - getWidth() / 2) / factorX;
				double worldY = center.getCoordY() + (pixelY - getHeight() / 2) / factorY;

				Odv odv = isInteractiveNetPlan ? getNetplanStationAt(worldX, worldY) : new Odv();
				if (odv == null)
					return;

				odv.setCoords(worldX, worldY);
				myMapView.showContextMenu(odv, worldX, worldY);
			}
		};
	}

	/**
	 * The station of the interactive network plan whose area holds the given plan coordinates, as
	 * a stop, or null. Loads the stations first if no one has yet.
	 */
	@SuppressWarnings("unchecked")
	private Odv getNetplanStationAt(double x, double y)
	{
		ArrayList<InteractiveNetplanPoint> stations = (ArrayList<InteractiveNetplanPoint>) GlobalDataManager.getInstance()
				.getGlobalValue(GlobalDataManager.INTERACTIVE_NETPLAN_POINTS);

		if (stations == null)
		{
			new NetPlanPointCoordinateRequest().startNetPlanPointCoordinateRequest();
			return null;
		}

		for (InteractiveNetplanPoint station : stations)
		{
			if (station.getPolygon() != null && station.getPolygon().contains(x, y))
			{
				Odv stop = new Odv();
				stop.setType(Odv.TYPE_ODV_STOP);
				stop.setID(station.getOdvId());
				stop.setName(station.getOdvName());
				return stop;
			}
		}
		return null;
	}

// --------------------------------------------------------------------------------------------
// tooltips
// --------------------------------------------------------------------------------------------

	/**
	 * Opens the tooltip of the first point whose Odv equals the given one.
	 */
	public void openTooltip(Odv odv)
	{
		InteractablePoint found = null;

		synchronized (points)
		{
			for (InteractablePoint point : points)
			{
				if (point.odv.equals(odv))
				{
					found = point;
					break;
				}
			}
		}

		if (found != null)
			openTooltip(found);
	}

	/**
	 * Opens the tooltip of the point at the given index of getPoints().
	 */
	public void showTooltipOfPoint(int index)
	{
		InteractablePoint point = null;

		synchronized (points)
		{
			if (index >= 0 && index < points.size())
				point = points.get(index);
		}

		if (point != null)
			openTooltip(point);
	}

	private void closeTooltips(InteractablePoint except)
	{
		synchronized (points)
		{
			for (InteractablePoint point : points)
			{
				if (point != except && point.getTooltip() != null)
				{
					point.setTooltip(null);
					setNeedsRepaint();
				}
			}
		}
	}

	/**
	 * Closes the other tooltips of this layer and opens the one of the point, built by the
	 * configured TooltipFactory after the point's kind.
	 */
	protected void openTooltip(InteractablePoint point)
	{
		closeTooltips(point);

		if (!showTooltips || context == null)
			return;

		final Tooltip tooltip = createTooltip(point);
		tooltip.setOdv(point.odv);
		tooltip.setListener(tooltipListener);
		point.setTooltip(tooltip);
		tooltip.startMaximize(myMapView);
		setNeedsRepaint();

		if (tooltipListener != null)
			tooltipListener.onTooltipOpened(tooltip);
	}

	private Tooltip createTooltip(InteractablePoint point)
	{
		TooltipFactory factory = AppConfig.getInstance().Map_TooltipFactory;
		if (factory == null)
			factory = new TooltipFactory();

		Odv odv = point.odv;
		Tooltip tooltip;

		if (odv.hasTag("TAG_PARKING"))
		{
			tooltip = factory.createParkingTooltip(context, tooltipResId, odv);
		}
		else if (odv.hasTag("TAG_VEHICLE_SHARING"))
		{
			tooltip = factory.createVehicleSharingTooltip(context, tooltipResId, odv);
		}
		else if (odv.hasTag("DisruptionReport"))
		{
			DisruptionTooltip disruptionTooltip = factory.createDisruptionTooltip(context, tooltipResId, point.customTooltipHeaderIcon);
			disruptionTooltip.setReports(getReportsAt(odv));
			tooltip = disruptionTooltip;
		}
		else if (Odv.TYPE_ODV_STOP.equals(odv.getType()))
		{
			DeparturesTooltip departuresTooltip = factory.createDeparturesTooltip(context, tooltipResId, tooltipResId, point.customTooltipHeaderIcon);
			requestDepartures(departuresTooltip, odv);
			tooltip = departuresTooltip;
		}
		else
		{
			tooltip = factory.createTooltip(context, tooltipResId);
			if (point.customTooltipHeaderIcon != null)
				tooltip.setStopIcon(point.customTooltipHeaderIcon);
			tooltip.setDescription(odv.getDescription());

			if (odv.getName() == null)
				resolveName(tooltip, odv);
		}

		tooltip.setHeader(getTooltipHeader(odv));
		return tooltip;
	}

	private String getTooltipHeader(Odv odv)
	{
		if (odv.hasTag("SHOW_FULLNAME") && odv.getName() != null)
			return odv.getFullName();

		return odv.getName();
	}

	/**
	 * The community reports (global value "Reports") that name the given stop.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Report> getReportsAt(Odv stop)
	{
		ArrayList<Report> result = new ArrayList<Report>();
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");

		if (reports != null)
		{
			for (Report report : reports)
			{
				for (Odv referenced : report.getReferencedStops())
				{
					if (referenced.equalsIgnoreName(stop))
					{
						result.add(report);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Fills the tooltip with the next departures of the stop once they arrive.
	 */
	private void requestDepartures(final DeparturesTooltip tooltip, Odv stop)
	{
		new DepartureRequest(stop, new IHttpListener()
		{
			@Override
			public void onResponseReceived(final HttpRequest request)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						ArrayList<Departure> departures = ((DepartureRequest) request).getDepartures();

						if (departures != null)
						{
							for (Departure departure : departures)
								tooltip.addDeparture(departure);
						}
						tooltip.refresh();
						setNeedsRepaint();
					}
				});
			}

			@Override
			public void onAborted(HttpRequest request)
			{
			}

			@Override
			public void onContentUpdate(HttpRequest request)
			{
			}
		}).start();
	}

	/**
	 * Names a place without name (e.g. a long-pressed one) after the nearest stop or address.
	 */
	private void resolveName(final Tooltip tooltip, final Odv odv)
	{
		final ProgressDialog dialog = hideLoadingDialog ? null
				: ProgressDialog.show(context, null, context.getString(R.string.please_wait_with_dots), true, true);

		new CurrentPositionNameResolver(new ICurrentPositionNameResolverListener()
		{
			@Override
			public void onResult(final Odv result)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (dialog != null)
							dialog.dismiss();

						odv.setName(result.getName());
						tooltip.setHeader(getTooltipHeader(odv));
						setNeedsRepaint();
					}
				});
			}

			@Override
			public void onAborted(HttpRequest request)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (dialog != null)
							dialog.dismiss();
					}
				});
			}
		}).resolveName(odv);
	}

// --------------------------------------------------------------------------------------------
// viewport
// --------------------------------------------------------------------------------------------

	@Override
	public Odv getCenter()
	{
		return center;
	}

	public void setCenter(Odv newCenter)
	{
		if (newCenter != null)
			center.setCoords(newCenter.getCoordX(), newCenter.getCoordY());
	}

	public int getZoomlevel()
	{
		return zoomlevel;
	}

	/**
	 * Also takes the pixel factors of the new zoom level from the map configuration.
	 */
	public void setZoomlevel(int zoomlevel)
	{
		this.zoomlevel = zoomlevel;

		MapConfiguration.ZoomlevelConfiguration zoom = config != null ? config.getZoomlevel(zoomlevel) : null;
		if (zoom != null)
		{
			factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
			factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
		}
	}

	@Override
	public void updateViewport(Odv newCenter, int zoomlevel)
	{
		if (newCenter == null || config == null)
			return;

		setCenter(newCenter);
		setZoomlevel(zoomlevel);
		setNeedsRepaint();
	}

	@Override
	void onNewMapConfig()
	{
		setZoomlevel(zoomlevel);
	}

	@Override
	protected double getFactorX()
	{
		return factorX;
	}

	@Override
	protected double getFactorY()
	{
		return factorY;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		this.width = width;
		this.height = height;
		setNeedsRepaint();
	}

	@Override
	public void setRotation(float rotationDegree)
	{
		super.setRotation(rotationDegree);
		setNeedsRepaint();
	}

	public boolean isMoving()
	{
		return isMoving;
	}

	@Override
	public void setMoving(boolean moving)
	{
		isMoving = moving;
	}

	@Override
	public void onHeartbeat(long heartbeatCounter)
	{
		if (needsUpdatedPointsVisibility)
		{
			needsUpdatedPointsVisibility = false;
			setNeedsRepaint();
		}
	}

	/**
	 * Frees memory: closes the tooltips and drops the looked-up icons; the points stay.
	 */
	@Override
	public void reset()
	{
		closeTooltips(null);
		resetPointIcons();
	}

// --------------------------------------------------------------------------------------------
// accessors
// --------------------------------------------------------------------------------------------

	public Context getContext()
	{
		return context;
	}

	/**
	 * null detaches the layer from its activity: nothing is drawn and no tooltip opens.
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setMapPointListener(MapPointListener listener)
	{
		this.mapPointListener = listener;
	}

	public void setMyMapView(MapSurfaceView mapView)
	{
		this.myMapView = mapView;
	}

	@Override
	public void setTooltipListener(TooltipListener listener)
	{
		this.tooltipListener = listener;
	}

	protected int dpToPx(int dp)
	{
		if (context == null)
			return dp;

		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
