/*
 * Builds the JSON request body for rating a report, and reads the server's reply into a
 * CreateRatingResponse. The two static methods are independent: the caller sends the object from
 * createJson and passes the reply stream to parseResponse. Parsing also writes any Permits value
 * into the ProfileManager singleton. A reply can therefore change profile state even when it
 * carries an error code.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRatingMessage {
	private static final String	TAG		= "CreateRatingMessage";
	
	public static final String	VALUE	= "Value";
	public static final String	NOTE	= "Note";
	private static final String	CODE	= "Code";
	private static final String	ERROR	= "Error";
	private static final String	USER_ID	= "UserId";
	private static final String	REPORT_ID	= "ReportId";
	private static final String PERMITS = "Permits";
	
	
	/**
	 * Permits is written only when the flag is true, so false sends no key at all. For example,
	 * (4.5, "late", 12, "u1", false) yields only Value, Note, ReportId and UserId. A JSONException
	 * is logged and rethrown unchanged.
	 */
	public static JSONObject createJson(float value, String note, int reportId, String userId, boolean permits) throws JSONException{
		JSONObject obj = new JSONObject();
		try {
			obj.put(VALUE, value);
			obj.put(NOTE, note);
			obj.put(REPORT_ID, reportId);
			obj.put(USER_ID, userId);
			if(permits) obj.put(PERMITS, permits);
			
			return obj;
		}
		catch(JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}
	}
	
	public static CreateRatingResponse parseResponse(InputStream inStream) throws IOException {
		com.ixvatro.efa.social.disruptions.data.CreateRatingResponse response = new com.ixvatro.efa.social.disruptions.data.CreateRatingResponse();
		
		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jp = null;
		try {
			jp = jsonFactory.createJsonParser(inStream);
			String fieldName = "";
			
			// skip the opening START_OBJECT
			jp.nextToken(); 
			JsonToken token;
			while((token = jp.nextToken())!=JsonToken.END_OBJECT) {
				// A null token means the input ended before the closing brace. Without this check,
				// nextToken keeps returning null and the loop never reaches END_OBJECT.
				if(token==null) throw new IOException("Unexpected end of response");
				fieldName = jp.getCurrentName();
				// Moves from the field name onto its value, so each branch below reads the value
				// token directly.
				jp.nextToken();
				
				// Names are compared in upper case, so "code", "Code" and "CODE" all match.
				if(CODE.toUpperCase().equals(fieldName.toUpperCase())) {
					response.setErrorCode(jp.getIntValue());
				}
				else if(ERROR.toUpperCase().equals(fieldName.toUpperCase())) {
					response.setErrorMessage(jp.getText());
				}
				else if(CreateRatingMessage.PERMITS.toUpperCase().equals(fieldName.toUpperCase())) {
					ProfileManager.getInstance().setMobileCommunityPermits(jp.getIntValue());
				}
				else {
					// An unknown field may hold an object or array, and skipChildren jumps to its
					// end so the next nextToken lands on the following field name. For a scalar
					// value it does nothing.
					jp.skipChildren();
				}
			}
		}
		catch (JsonParseException jpe) {
			Log.e(TAG, jpe.getMessage());
			throw jpe;
		}
		catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}
		finally {
			// The parser is closed after failures too. A close error is only printed, so it never
			// replaces the exception already being thrown.
			if(jp!=null) {
				try {
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return response;
	}
}
