/*
 * Fetches the operating areas for the active profile as JSON in the current UI language and turns
 * each entry into an OpArea before telling the listener. The parse accepts "opAreas" either as an
 * array or as an object wrapping a single "opArea". It copies only fields that are present, not
 * null and not empty. A JSON error goes to onAborted instead of onResponseReceived.
 */
package com.ixvatro.efa.http.oparea;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.OpArea;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpareaRequest extends HttpGetRequest implements IHttpListener {

	/**
	 * Cleared at the start of every parse, so the list reflects only the latest response.
	 */
	private ArrayList<OpArea> opAreas = new ArrayList<OpArea>();
	private IHttpListener listener;

	public OpareaRequest(IHttpListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public String generateUrl() {

		String queryUrl = null;

		String efaConfig = ProfileManager.getInstance().getActiveEfaKey();

		String base = AppConfig.getInstance().EfaConfigs.get(efaConfig).BaseUrl;

		queryUrl = base;
		if (!queryUrl.endsWith("/"))
			queryUrl += "/";
		queryUrl += "XML_OPAREA_REQUEST?";

		queryUrl += "language=";
		queryUrl += I18n.usedLanguage;
		queryUrl += "&outputFormat=json";
		queryUrl += "&opareaSM=ALL";

		// Always appends "&" followed by the inherited additional parameter string, even when that
		// string is empty.
		queryUrl += "&" + generateAdditionalParameterString();

		return queryUrl;
	}

	public ArrayList<OpArea> getOpAreas() {
		return opAreas;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// The listener is used without a null check here and in onContentUpdate, so it must be
		// non-null for aborts and content updates.
		listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {

		String content = new String(readStreamToArray(request.getInputStream()));

		JSONObject obj = null;

		try {
			opAreas.clear();
			obj = new JSONObject(content);

			if (obj.has("opAreas")) {

				// Starting from an empty array means an "opAreas" of another type, or an object
				// without "opArea", yields zero areas and still reaches the listener as a success.
				JSONArray areaArray = new JSONArray();

				if (obj.get("opAreas") instanceof JSONArray)
					areaArray = obj.getJSONArray("opAreas");
				else if (obj.get("opAreas") instanceof JSONObject) {
					JSONObject areaObj = obj.getJSONObject("opAreas");
					// The single-object form is wrapped into the array so that one loop handles
					// both shapes.
					if (areaObj.has("opArea") && !areaObj.isNull("opArea")) {
						areaArray.put(areaObj.getJSONObject("opArea"));
					}
				}

				for (int n = 0; n < areaArray.length(); n++) {
					JSONObject objarea = (JSONObject) areaArray.get(n);

					OpArea opArea = new OpArea();

					// Each field needs the key, a non-null value and a non-empty string form from
					// optString; otherwise the OpArea keeps its default for that field.
					if (objarea.has("oAId") && !objarea.isNull("oAId") && !"".equals(objarea.optString("oAId"))) {
						opArea.setId(objarea.getString("oAId"));
					}

					if (objarea.has("pId") && !objarea.isNull("pId") && !"".equals(objarea.optString("pId"))) {
						opArea.setProviderId(objarea.getString("pId"));
					}

					if (objarea.has("pN") && !objarea.isNull("pN") && !"".equals(objarea.optString("pN"))) {
						opArea.setProviderName(objarea.getString("pN"));
					}

					if (objarea.has("type") && !objarea.isNull("type") && !"".equals(objarea.optString("type"))) {
						opArea.setType(objarea.getString("type"));
					}

					if (objarea.has("mot") && !objarea.isNull("mot") && !"".equals(objarea.optString("mot"))) {
						opArea.setMot(objarea.getString("mot"));
					}

					if (objarea.has("URL") && !objarea.isNull("URL") && !"".equals(objarea.optString("URL"))) {
						opArea.setProviderUrl(objarea.getString("URL"));
					}

					if (objarea.has("android") && !objarea.isNull("android") && !"".equals(objarea.optString("android"))) {
						opArea.setProviderApp(objarea.getString("android"));
					}

					opAreas.add(opArea);

				}
			}

		} catch (JSONException e) {
			// The listener receives onAborted with this object, and the early return skips
			// onResponseReceived; areas parsed before the error remain in the list.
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
		// The request is marked active before it is sent.
		setActive(true);
		HttpRequest.request(url, this);
	}

}
