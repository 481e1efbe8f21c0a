/*
 * Loads the category list from the active profile's OutdoorActive base URL and turns each entry
 * under "items" into a Category. The listener gets onResponseReceived after a full parse, or
 * onAborted when the request fails or the JSON cannot be parsed.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorActiveCategoriesRequest extends HttpPostRequest implements IHttpListener {

	private static final String LOG_TAG = "OutdoorActiveCategoriesRequest";
	private final IHttpListener listener;
	/**
	 * Never cleared, so a second response on the same object appends to the categories already
	 * held.
	 */
	private ArrayList<Category> categories = new ArrayList<Category>();

	public OutdoorActiveCategoriesRequest(IHttpListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		String queryUrl = null;
		String configKey = ProfileManager.getInstance().getActiveEfaKey();

		queryUrl = AppConfig.getInstance().EfaConfigs.get(configKey).OutdoorActive_BaseUrl;

		// The path carries its own leading slash, so a base URL ending in "/" produces "//".
		queryUrl += "/@@rrp.comm.outdooractive-categories.json";



		return queryUrl;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());

		if (listener != null) {
			// The request passed on is the failed HTTP request, while the parse-failure path
			// passes this object.
			listener.onAborted(request);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		String content = new String(readStreamToArray(request.getInputStream()));

		JSONObject json_objInput = null;
		try {
			json_objInput = new JSONObject(content);

			// A response without "items" leaves the list unchanged and is still reported as
			// success.
			if (json_objInput.has("items")) {

				JSONArray json_arrResults = json_objInput.getJSONArray("items");

				for (int n = 0; n < json_arrResults.length(); n++) {

					JSONObject json_objResult = json_arrResults.getJSONObject(n);

					Category category = new Category();

					// Each field is set only when its key exists; a missing key leaves the
					// Category's default.
					if (json_objResult.has("_id")) {
						category.set_Id(json_objResult.getString("_id"));
					}

					if (json_objResult.has("id")) {
						category.setId(json_objResult.getString("id"));
					}

					if (json_objResult.has("name")) {
						category.setName(json_objResult.getString("name"));
					}

					categories.add(category);

				}
			}

		} catch (JSONException e) {
			// On a parse failure the listener gets onAborted only.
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
