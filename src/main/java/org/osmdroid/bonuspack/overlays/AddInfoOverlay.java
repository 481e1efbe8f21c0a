/*
 * Fetches additional-info notes (disruptions) over HTTP about once a minute and shows each note
 * that has a location as a marker on the map view. onHeartbeat starts an AddInfoRequest with this
 * overlay as the listener. onResponseReceived clears the previous markers and passes the returned
 * notes to updateDisruptions, which builds an Odv per note, adds it through mapView.addPoint and
 * records the marker in pointList. removeAll, also run when the overlay is disabled, takes back
 * exactly the recorded markers. draw paints nothing itself.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class AddInfoOverlay extends Overlay implements IHttpListener {

	/**
	 * Every marker returned by mapView.addPoint must be stored here, because removeAll can only
	 * remove the markers it finds in this list.
	 */
	private ArrayList<Marker> pointList = new ArrayList<Marker>();

	int width;
	int height;
	protected double factorX;
	protected double factorY;
	private final MapView mapView;
	private boolean isMoving;
	private String filter = null;

	/**
	 * Starts at -1 so the first heartbeat while enabled sends a request at once instead of waiting
	 * a minute.
	 */
	private long lastDisruptionUpdate = -1;
	
	/**
	 * Constructor to show additional info (disruption) markers
	 * 
	 * @param ctx
	 * @param config
	 * @param mapView 
	 */
	public AddInfoOverlay(final Context ctx, final MapConfiguration config, MapView mapView) {
		super(config, ctx);
		this.mapView = mapView;
		minZoomLevelToAppear = AppConfig.getInstance().Map_ParkAndRide_MinZoomlevel;
		if (minZoomLevelToAppear == -1)
		{
			// Fallback when no minimum is configured: a map with 18 zoom levels gives markers a
			// minimum zoom level of 13.
			minZoomLevelToAppear = config.getNumberOfZoomlevels() - 5;
		}
	}

	@Override protected void onNewMapConfig()
	{
		MapConfiguration.ZoomlevelConfiguration config = this.config
				.getZoomlevel(zoomlevel);
		if ((config != null))
		{
			// Map pixels per real unit at the current zoom level; multiplying by 1d first makes
			// the division floating-point, so 4 tiles × 256 px over 2048 units gives 0.5.
			factorX = config.numberOfTilesX * 1d
					* config.tilePixelWidth / config.realWidth;
			factorY = config.numberOfTilesY * 1d
					* config.tilePixelHeight / config.realHeight;
		}
	}

	/**
	 * @return the filter
	 */
	public String getFilter() {
		return filter;
	}
	
	/**
	 * @param filter the filter to set
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) {
			removeAll();
		}
	}

	@Override protected void draw(Canvas c, MapView mapView, boolean shadow)
	{

	}

	@Override
	public void onHeartbeat(long time) {
		super.onHeartbeat(time);

		long now = System.currentTimeMillis();

		// The clock is stamped when the request starts, not when it answers, so a failed or
		// aborted request is not retried until a minute has passed.
		if (now - lastDisruptionUpdate > 60000 && isEnabled ()) {
			AddInfoRequest request = new AddInfoRequest(this);
			// The filter string is used as the parameter name, with "true" as its value.
			request.getAdditionalParameters().put(filter, "true");
			request.start();
			lastDisruptionUpdate = now;
		}
	}

	@Override
	public void onAborted(HttpRequest request) {

	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Responses that arrive after the overlay was disabled are dropped, so no markers reappear
		// on a hidden layer.
		if (request instanceof AddInfoRequest && isEnabled())
		{
			// Clearing first keeps each refresh from stacking duplicate markers on top of the
			// previous set.
			removeAll();
			updateDisruptions(((AddInfoRequest) request).getNotes());
		}
	}

	public void removeAll() {
		for (Marker m : pointList) {
			mapView.removePoint(m);
		}
		pointList.clear();
		mapView.postInvalidate();
	}
	
	protected void updateDisruptions(ArrayList<Note> notes) {
		for (Note note : notes) {

			if (note.getLocation() != null) {

				Odv o = new Odv();
				o.setCoords(note.getLocation().getCoordX(), note.getLocation().getCoordY());

				if (note.getHeader() != null)
					o.setName(note.getHeader());
				
				String description = Html.fromHtml(note.getText()).toString();
				
				// The validity line is added only when both timestamps are positive.
				if (note.getValidFrom() > 0 && note.getValidUntil() > 0)
				{
					String from	= DateTimeHelper.getDateString(note.getValidFrom(), null, false);
					String until = DateTimeHelper.getDateString(note.getValidUntil(), null, false);
					//"2500" >> "auf weiteres"					
					if (until.contains("2500"))
						until = I18n.get("UntilFurtherNotice");
					
					description += "\n"+from+" "+ I18n.get("Until") + " "+until;
				}
				
				o.setDescription(description);

				// The icon is picked by the note's lower-cased symbol type; an unknown type falls
				// back to the generic information icon.
				Bitmap b = ImageHelper.getBitmap(getContext(), "map_disruption_"+note.getMapSymbolType().toLowerCase());

				if (b != null)
				{
					o.setIcon(b);
				}
				else
				{
					b = ImageHelper.getBitmap(getContext(), "map_disruption_information");
					o.setIcon(b);
				}

				Marker marker = mapView.addPoint(o, 1);
				marker.setMinZoomLevelToAppear(minZoomLevelToAppear);
				marker.setOverlayOrigin("AddInfoOverlay");
				pointList.add(marker);
			}
		}	
	}
}
