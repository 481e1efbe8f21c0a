/*
 * Loads a single promotional banner as JSON from a URL chosen by type, fills a PromoBannerNote,
 * and forwards the HTTP callbacks to the wrapped listener with itself as the request. start()
 * issues the request only when the configured URL is non-empty. onResponseReceived parses into
 * promoBannerNote before notifying, so the listener can read the field in its callback.
 */
package com.ixvatro.stuttgartjourneyplanner.http;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;

import java.io.InputStream;

public class PromoBannerRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	private final static String TAG = "PromoBannerRequest";
	
	final private IHttpListener listener;
	
	public String type;
	private String url = "";
	
	public PromoBannerNote promoBannerNote;
	
	/**
	 * Holds a banner's texts, validity strings, link and creation time. Every string starts empty
	 * and the time at 0, and only code in this file sets the fields.
	 */
	public static class PromoBannerNote {
		private String id = "";
		private String title = "";
		private String text = "";
		private String validFrom = "";
		private String validTo = "";
		private String url = "";
		private long timeStamp = 0;
		
		public PromoBannerNote() {
		}

		/**
		 * Copies a Note, formatting its validity dates with DateTimeHelper; JSON responses instead
		 * store the start and end strings exactly as sent.
		 */
		public static PromoBannerNote create(final Note note) {
			PromoBannerNote result = new PromoBannerNote();
			result.id = note.getId();
			result.title = note.getHeader();
			result.text = note.getText();
			result.validFrom = DateTimeHelper.getDateString(note.getValidFrom(), null, false);
			result.validTo = DateTimeHelper.getDateString(note.getValidUntil(), null, false);
			result.url = note.getReferenceLink();
			result.timeStamp = note.getCreationTime();
			return result;
		}
		
		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getText() {
			return text;
		}

		public String getValidFrom() {
			return validFrom;
		}

		public String getValidTo() {
			return validTo;
		}

		public String getUrl() {
			return url;
		}

		public long getCreationTimeStamp() {
			return timeStamp;
		}
	}
	
	public PromoBannerRequest(String type, IHttpListener listener) {
		this.type = type;
		this.listener = listener;
		// The type is the key into the configured PromoBanner_Urls map.
		this.url = StuttgartJourneyPlannerAppConfig.getInstance().PromoBanner_Urls.get(type);
	}
	
	
	@Override
	public String generateUrl() {
		return url;
	}

	@Override
	public void onAborted(HttpRequest request) {
		this.setReturnCode(request.getReturnCode());
		if (listener != null)
			listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest requester) {
		if (listener != null)
			listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Parsing happens before the listener is notified, and parse failures are only logged, so
		// the listener is called even when promoBannerNote is incomplete.
		handleResponse(request.getInputStream());
		if (listener != null)
			listener.onResponseReceived(this);
	}
	
	private void handleResponse(final InputStream is) {
		try {
			// Decoded with the platform default charset.
			byte[] responseBuffer = HttpRequest.readStreamToArray(is);
			String JsonResponse = new String(responseBuffer);
			JsonParser parser = new JsonParser();
			JsonElement root = parser.parse(JsonResponse);
			// A fresh note replaces any earlier one, and each missing key keeps its empty default;
			// e.g. {"title":"X"} gives title X and an empty id, text, dates and link.
			promoBannerNote = new PromoBannerNote();
			JsonObject rootObj = root.getAsJsonObject();
			if (rootObj.has("article_id")) {
				promoBannerNote.id = rootObj.get("article_id").getAsString();
			}
			if (rootObj.has("time")) {
				JsonObject time = rootObj.get("time").getAsJsonObject();
				if (time.has("start")) {
					promoBannerNote.validFrom = time.get("start").getAsString();
				}
				if (time.has("end")) {
					promoBannerNote.validTo = time.get("end").getAsString();
				}
			}
			if (rootObj.has("title")) {
				promoBannerNote.title = rootObj.get("title").getAsString();
			}
			if (rootObj.has("text")) {
				promoBannerNote.text = rootObj.get("text").getAsString();
			}
			if (rootObj.has("link")) {
				promoBannerNote.url = rootObj.get("link").getAsString();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onContentUpdate(Object id, Object date) {
		
	}

	@Override
	public void start() {
		String url = this.generateUrl();
		// An empty URL means no request and no listener callback.
		if (!url.isEmpty())
			HttpRequest.request(url, false, this);
	}
}
