/*
 * Builds the request that flags a report, given by its id, on behalf of a user, and reads the
 * server's answer into a ReportAbuseResponse. Only the error code and error text are read from the
 * reply, and failures are logged under TAG and rethrown.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.ReportAbuseResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAbuseMessage {
	
	private static final String TAG = "ReportAbuseMessage";
	
	private static final String USER_ID = "UserId";
	private static final String REPORT_ID = "ReportId"; // ID of the report that is reported
	
	// response params
	private static final String CODE = "Code";
	private static final String ERROR = "Error";
	
	/**
	 * The request holds UserId and ReportId; a JSONException from put is logged and passed on.
	 */
	public static JSONObject createJson(String userId, int reportId) throws JSONException {
		JSONObject obj = new JSONObject();
		try {
			obj.put(USER_ID, userId);
			obj.put(REPORT_ID, reportId); // report id that you want to report
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw (e);			
		}

		return obj;
	}
	
	/**
	 * Expects one JSON object. After its start token, each pass reads a field name; for Code or
	 * Error, matched regardless of case, it moves to the value and stores it.
	 */
	public static ReportAbuseResponse parseResponse(InputStream in) throws IOException{
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		ReportAbuseResponse response = new ReportAbuseResponse();

		try {
			parser = factory.createJsonParser(in);
			
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				if (CODE.toUpperCase().equals(key.toUpperCase())) {
					parser.nextValue();
					response.setErrorCode(parser.getIntValue());
				} else if (ERROR.toUpperCase().equals(key.toUpperCase())) {
					parser.nextValue();
					response.setErrorMessage(parser.getText());
				}
			}
		} catch (JsonParseException e) {
			Log.e(TAG, e.getMessage());
			throw (e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw (e);
		} finally {
			// Closing happens even after a failure; a close error is printed but not thrown.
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
