/*
 * Requests the ratings of one report and parses the reply into a GetRatingsResponse holding a list
 * of Rating objects. Parsing walks the top-level object field by field. A Ratings field starts a
 * nested walk over an array of rating objects, each copied into a fresh Rating and appended in
 * reply order. Code and Error go onto the response, and Permits is pushed into the ProfileManager
 * singleton.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetRatingsResponse;
import com.ixvatro.efa.social.disruptions.data.Rating;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRatingsMessage {
	private static final String	TAG				= "GetRatingsMessage";
	
	public static final String	VALUE			= "Value";
	public static final String	NOTE			= "Note";
	public static final String	CREATOR_NAME	= "CreatorName";
	public static final String	CREATOR			= "Creator";
	public static final String	ID				= "Id";
	public static final String	CODE			= "Code";
	public static final String	ERROR			= "Error";
	public static final String	RATINGS			= "Ratings";
	private static final String	USER_ID			= "UserId";
	private static final String	REPORT_ID		= "ReportId";
	private static final String PERMITS = "Permits";
	
	
	/**
	 * Sends ReportId and UserId, adding Permits only when the flag is true. A JSONException is
	 * logged and rethrown.
	 */
	public static JSONObject createJson(int reportId, String userId, boolean permits) throws JSONException{
		JSONObject obj = new JSONObject();
		try {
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
	
	public static GetRatingsResponse parseResponse(InputStream inStream) throws IOException {
		GetRatingsResponse response = new GetRatingsResponse();
		
		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jp = null;
		try {
			jp = jsonFactory.createJsonParser(inStream);
			String fieldName = "";
			
			// skip the opening START_OBJECT
			jp.nextToken(); 
			while(jp.nextToken()!=JsonToken.END_OBJECT) {
				fieldName = jp.getCurrentName();
				// After this step the parser sits on the field's value, which for Ratings is
				// START_ARRAY.
				jp.nextToken();
				
				if(fieldName.toUpperCase().equals(RATINGS.toUpperCase())) {
					// Each pass starts on one rating's START_OBJECT, and END_ARRAY ends the walk,
					// so an empty Ratings array adds nothing.
					while(jp.nextToken()!=JsonToken.END_ARRAY) {
						Rating rating = new Rating();
						
						// Walks one rating as name then value. Rating fields matching no branch
						// are read past unused.
						while(jp.nextToken()!=JsonToken.END_OBJECT) {
							fieldName = jp.getCurrentName();
							jp.nextToken();
							
							if(ID.toUpperCase().equals(fieldName.toUpperCase())) {
								rating.setId(jp.getIntValue());
							}
							else if(VALUE.toUpperCase().equals(fieldName.toUpperCase())) {
								// Value is read as a float, so an integer such as 4 in the reply
								// becomes 4.0.
								rating.setValue(jp.getFloatValue());
							}
							else if(NOTE.toUpperCase().equals(fieldName.toUpperCase())) {
								rating.setNote(jp.getText());
							}
							else if(CREATOR.toUpperCase().equals(fieldName.toUpperCase())) {
								rating.setCreator(jp.getBooleanValue());
							}
							else if(CREATOR_NAME.toUpperCase().equals(fieldName.toUpperCase())) {
								rating.setCreatorName(jp.getText());
							}
						}
						
						// The rating is appended only after its closing brace, so it already holds
						// every field found.
						response.getRatingList().add(rating);
					}
				}
				else if(CODE.toUpperCase().equals(fieldName.toUpperCase())) {
					response.setErrorCode(jp.getIntValue());
				}
				else if(ERROR.toUpperCase().equals(fieldName.toUpperCase())) {
					response.setErrorMessage(jp.getText());
				}
				else if(GetRatingsMessage.PERMITS.toUpperCase().equals(fieldName.toUpperCase())) {
					ProfileManager.getInstance().setMobileCommunityPermits(jp.getIntValue());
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
			if(jp!=null) {
				try {
					// The parser is closed even after a failure, and a close error is only
					// printed.
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return response;
	}
}
