/*
 * Builds the request asking for a report's updated liability and reads the server's reply into a
 * GetUpdatedLiabilityResponse. Both methods are static and keep no state. Apart from the returned
 * objects, their only effect is that a Permits value in the reply is written to the shared
 * ProfileManager instance. Failures are logged under TAG and rethrown.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetUpdatedLiabilityResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUpdatedLiabilityMessage {
	
	private static final String TAG = "GetUpdatedLiabilityMessage";
	
	private static final String REPORT_ID = "ReportId";
	private static final String LIABILITY = "Liability";
	private static final String USER_ID = "UserId";
	private static final String PERMITS = "Permits";
	private static final String CODE = "Code";
	private static final String ERROR = "Error";
	
	public static JSONObject createJson(int reportId, String userId, boolean permitUpdate) throws JSONException {
		JSONObject obj = new JSONObject();
		try {
			obj.put(REPORT_ID, reportId);
			obj.put(USER_ID, userId);
			// the permits flag is only sent when set
			if (permitUpdate)
				obj.put(PERMITS, permitUpdate);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw (e);			
		}

		return obj;
	}
	
	/**
	 * Reads one flat JSON object field by field; any key absent from the reply leaves that
	 * response field at its default.
	 */
	public static GetUpdatedLiabilityResponse parseResponse(InputStream in) throws IOException{
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		GetUpdatedLiabilityResponse response = new GetUpdatedLiabilityResponse();

		try {
			parser = factory.createJsonParser(in);

			// Steps past the start-object token, so each loop pass begins on a field name and then
			// advances to its value.
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				parser.nextToken();
				// Keys match regardless of case, so liability and LIABILITY both reach
				// setLiability.
				if (LIABILITY.toUpperCase().equals(key.toUpperCase())) {
					response.setLiability(parser.getFloatValue());
				} else if (CODE.toUpperCase().equals(key.toUpperCase())) {
					response.setErrorCode(parser.getIntValue());
				} else if (ERROR.toUpperCase().equals(key.toUpperCase())) {
					response.setErrorMessage(parser.getText());
				} else if (PERMITS.toUpperCase().equals(key.toUpperCase())) {
					int permits = parser.getIntValue();
					ProfileManager.getInstance().setMobileCommunityPermits(permits);
				}
			}
		} catch (JsonParseException e) {
			Log.e(TAG, e.getMessage());
			throw (e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw (e);
		} finally {
			// A close error is only printed, so it never replaces an exception already being
			// thrown.
			if (parser != null)
				try {
					parser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return response;				
	}
}
