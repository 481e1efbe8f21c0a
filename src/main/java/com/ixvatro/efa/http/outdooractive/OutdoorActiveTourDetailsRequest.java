/*
 * Fetches the details of one tour by its ID and writes them into the Tour object supplied by the
 * caller. The details are the track geometry as a GPX segment, the texts, the category name, the
 * elevation profile image ID and the image metadata. Only the first element of "items" is read.
 * After the listener hears of success, a tracking beacon GET is sent if a URL pattern is
 * configured. Both the success and abort paths end by clearing the active flag, and start aborts
 * at once when no tour is set.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.basic.outdooractive.TourImage;
import com.ixvatro.efa.profile.ProfileManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorActiveTourDetailsRequest extends HttpPostRequest implements IHttpListener {

	/**
	 * The tag reads "OutdoorActiveToursRequest", so this class's warnings appear under that name
	 * in the log.
	 */
	private static final String LOG_TAG = "OutdoorActiveToursRequest";
	private final IHttpListener listener;
	/**
	 * Changed in place by the parse; getTour returns the very object passed to the constructor.
	 */
	private Tour tour;

	public OutdoorActiveTourDetailsRequest(IHttpListener listener, Tour tour) {
		super();
		this.listener = listener;
		this.tour = tour;
	}

	@Override
	public String generateUrl() {
		String queryUrl = null;
		String configKey = ProfileManager.getInstance().getActiveEfaKey();

		queryUrl = AppConfig.getInstance().EfaConfigs.get(configKey).OutdoorActive_BaseUrl;

		queryUrl += "/@@rrp.comm.outdooractive-tour/" + tour.getId();


		return queryUrl;
	}

	public Tour getTour() {
		return tour;
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());

		if (listener != null) {
			listener.onAborted(request);
		}

		// The flag is cleared after the listener has been told.
		setActive(false);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		String content = new String(readStreamToArray(request.getInputStream()));

		JSONObject json_objInput = null;
		try {
			json_objInput = new JSONObject(content);

			if (json_objInput.has("items") && !json_objInput.isNull("items")) {

				JSONArray json_arrResults = json_objInput.getJSONArray("items");

				// org.json's isNull(0) is also true for an empty array, so an empty "items" skips
				// all parsing and is still reported as success.
				if (!json_arrResults.isNull(0)) {

					JSONObject json_objResult = json_arrResults.getJSONObject(0);

					if (json_objResult.has("geometry") && !json_objResult.isNull("geometry") && !json_objResult.getString("geometry").equals("")) {
						GPXTrackSegment segment = new GPXTrackSegment();
						String trackPoints = json_objResult.getString("geometry");
						// The geometry is split on commas and spaces into a flat list read in
						// triples of longitude, latitude and altitude. For example, "7.1 50.7
						// 120,7.2 50.8 130" gives two waypoints. The token count is expected to be
						// a multiple of three.
						String[] points = trackPoints.split(",|\\ ");

						for (int i = 0; i < points.length; i = i + 3) {
							GPXWaypoint waypoint = new GPXWaypoint();
							double lon = Double.parseDouble(points[i]);
							waypoint.setLongitude(lon);
							double lat = Double.parseDouble(points[i + 1]);
							waypoint.setLatitude(lat);
							double alt = Double.parseDouble(points[i + 2]);
							waypoint.setAltitude(alt);
							segment.addTrackPoint(waypoint);
						}

						// Each response adds a new segment to the track without removing earlier
						// ones, unlike the image list, which is cleared first.
						tour.getGpxTrack().addTrackSegment(segment);
					}

					if (json_objResult.has("text") && !json_objResult.isNull("text")) {

						JSONObject json_objText = json_objResult.getJSONObject("text");

						if (json_objText.has("shortText") && !json_objText.isNull("shortText")) {
							tour.setShortText(json_objText.getString("shortText"));
						}

						if (json_objText.has("additionalInformation") && !json_objText.isNull("additionalInformation")) {
							tour.setAdditionalText(json_objText.getString("additionalInformation"));
						}
					}

					if (json_objResult.has("category") && !json_objResult.isNull("category")) {

						JSONObject json_objCategory = json_objResult.getJSONObject("category");

						if (json_objCategory.has("name") && !json_objCategory.isNull("name")) {
							// optString with "" as the default guards against a name that cannot
							// be read as text.
							String category = json_objCategory.optString("name", "");
							tour.setCategoryName(category);
						}

					}

					if (json_objResult.has("elevationProfile") && !json_objResult.isNull("elevationProfile")) {
						String elevationProfileImageId = json_objResult.optString("elevationProfile");
						tour.setElevationProfileImageId(elevationProfileImageId);
					}

					if (json_objResult.has("images") && !json_objResult.isNull("images")) {

						// Clearing first means a repeated detail load replaces the images instead
						// of duplicating them.
						tour.getImages().clear();
						JSONArray json_arrImages = json_objResult.getJSONArray("images");

						for (int i = 0; i < json_arrImages.length(); i++) {

							JSONObject json_objImage = json_arrImages.getJSONObject(i);

							TourImage image = new TourImage();

							if (json_objImage.has("id") && !json_objImage.isNull("id")) {
								image.setImageId(json_objImage.getString("id"));
							}

							if (json_objImage.has("author") && !json_objImage.isNull("author")) {
								image.setAuthor(json_objImage.getString("author"));
							}

							if (json_objImage.has("title") && !json_objImage.isNull("title")) {
								image.setTitle(json_objImage.getString("title"));
							}

							// Only the short form of the nested license object is kept.
							if (json_objImage.has("license") && !json_objImage.isNull("license")) {
								JSONObject json_objLicence = json_objImage.getJSONObject("license");

								if (json_objLicence.has("short") && !json_objLicence.isNull("short")) {
									image.setLicense(json_objLicence.getString("short"));
								}
							}

							if (json_objImage.has("source") && !json_objImage.isNull("source")) {
								JSONObject json_objSource = json_objImage.getJSONObject("source");

								if (json_objSource.has("name") && !json_objSource.isNull("name")) {
									image.setSourceName(json_objSource.getString("name"));
								}
							}

							tour.getImages().add(image);
						}
					}
				}
			}

		} catch (JSONException e) {
			// onAborted logs the failure, notifies the listener and clears the active flag. Fields
			// already written into the tour keep their new values.
			onAborted(this);
			e.printStackTrace();
			return;
		}


		if (listener != null) {
			listener.onResponseReceived(this);
		}

		// The beacon is sent only after a successful parse, and only after the listener has been
		// notified.
		if (AppConfig.getInstance().OutdoorActive_Tracking_Url_Pattern != null) {
			String beaconUrl = AppConfig.getInstance().OutdoorActive_Tracking_Url_Pattern;

			// String.replace changes every occurrence, so a pattern "?c=<CONTEXT>&i=<IDS>" becomes
			// "?c=detail&i=" followed by the tour ID; <KEY> takes the configured API key.
			if (beaconUrl.contains("<CONTEXT>")) {
				beaconUrl = beaconUrl.replace("<CONTEXT>", "detail");
			}

			if (beaconUrl.contains("<IDS>")) {
				beaconUrl = beaconUrl.replace("<IDS>", tour.getId());
			}

			if (beaconUrl.contains("<KEY>")) {
				beaconUrl = beaconUrl.replace("<KEY>", AppConfig.getInstance().OutdoorActive_API_KEY);
			}

			// The beacon request is started with only its base URL set, and its result is not read
			// here.
			HttpGetRequest beaconRequest = new HttpGetRequest();
			beaconRequest.setBaseUrl(beaconUrl);
			beaconRequest.start();

		}
		setActive(false);
	}

	@Override
	public void start() {
		// A null tour would fail in generateUrl, so the request aborts instead and never reaches
		// the network.
		if (tour == null) {
			this.abort();
			return;
		}

		String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, false, this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

}
