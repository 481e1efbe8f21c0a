/*
 * Loads the region list from the active profile's OutdoorActive base URL and turns each entry
 * under "items" into a Region with its IDs and title. The listener gets onResponseReceived once
 * parsing finishes, or onAborted when the request fails or the JSON is malformed.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorActiveRegionsRequest extends HttpPostRequest implements IHttpListener {

	private static final String LOG_TAG = "OutdoorActiveRegionsRequest";
	private final IHttpListener listener;
	/**
	 * Never cleared, so a second response on the same object adds its regions after the earlier
	 * ones.
	 */
	private ArrayList<Region> regions = new ArrayList<Region>();

	public OutdoorActiveRegionsRequest(IHttpListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		String queryUrl = null;
		String configKey = ProfileManager.getInstance().getActiveEfaKey();

		queryUrl = AppConfig.getInstance().EfaConfigs.get(configKey).OutdoorActive_BaseUrl;

		// The path carries its own leading slash, so a base URL ending in "/" produces "//".
		queryUrl += "/@@rrp.comm.outdooractive-regions.json";


		return queryUrl;
	}

	public ArrayList<Region> getRegions() {
		return regions;
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());

		if (listener != null) {
			// The failed HTTP request is forwarded as-is; on a parse failure it is this object
			// instead, because onAborted(this) is used there.
			listener.onAborted(request);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		String content = new String(readStreamToArray(request.getInputStream()));

		JSONObject json_objInput = null;
		try {
			json_objInput = new JSONObject(content);

			// Without "items", no regions are added, yet the listener still gets
			// onResponseReceived.
			if (json_objInput.has("items")) {

				JSONArray json_arrResults = json_objInput.getJSONArray("items");

				for (int n = 0; n < json_arrResults.length(); n++) {

					JSONObject json_objResult = json_arrResults.getJSONObject(n);

					Region region = new Region();

					// Keys are checked one by one, so a missing "_id", "id" or "title" leaves the
					// Region's default value.
					if (json_objResult.has("_id")) {
						region.set_Id(json_objResult.getString("_id"));
					}

					if (json_objResult.has("id")) {
						region.setId(json_objResult.getString("id"));
					}

					if (json_objResult.has("title")) {
						region.setTitle(json_objResult.getString("title"));
					}

					regions.add(region);

				}
			}

		} catch (JSONException e) {
			// The listener gets onAborted only; onResponseReceived is not called
			// with whatever was parsed.
			onAborted(this);
			e.printStackTrace();
			return;
		}


		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void start() {
		String url = generateUrl();
		setActive(true);
		// The request is marked active before it is sent.
		HttpRequest.request(url, false, this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

}
