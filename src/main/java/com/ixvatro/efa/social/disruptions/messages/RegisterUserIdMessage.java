/*
 * Builds the request that registers a user id and reads the server's reply into a
 * RegisterUserIdResponse. The request carries only UserId. The reply may hold an error code, an
 * error text and a permits count, and the count is written straight to the shared ProfileManager
 * instance rather than to the response. Failures are logged under TAG and rethrown.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserIdMessage {

	private static final String TAG = "RegisterUserIdMessage";
	
	private static final String USER_ID = "UserId"; // userID param
	
	// response params
	private static final String PERMITS = "Permits";	
	private static final String CODE = "Code";
	private static final String ERROR = "Error";
	
	/**
	 * Returns an object with the single UserId field; a JSONException from put is logged and
	 * passed on unchanged.
	 */
	public static JSONObject createJson(String userId) throws JSONException {
		JSONObject obj = new JSONObject();
		try {
			obj.put(USER_ID, userId);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw (e);			
		}

		return obj;
	}
	
	/**
	 * Field names are compared case-insensitively, so Code and CODE are read alike; any field
	 * missing from the reply leaves the response default in place.
	 */
	public static RegisterUserIdResponse parseResponse(InputStream in) throws IOException {
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		RegisterUserIdResponse response = new RegisterUserIdResponse();

		try {
			parser = factory.createJsonParser(in);
			
			// The first token is the opening brace, and each loop step lands on a field name.
			// nextValue steps onto the value; unrecognised values are skipped whole.
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				if (CODE.toUpperCase().equals(key.toUpperCase())) {
					parser.nextValue();
					response.setErrorCode(parser.getIntValue());
				} else if (ERROR.toUpperCase().equals(key.toUpperCase())) {
					parser.nextValue();
					response.setErrorMessage(parser.getText());
				} else if (PERMITS.toUpperCase().equals(key.toUpperCase())) {
                    parser.nextValue();
                    int permits = parser.getIntValue();
                    ProfileManager.getInstance().setMobileCommunityPermits(permits);
                } else {
					parser.nextValue();
					parser.skipChildren();
				}
			}
		} catch (JsonParseException e) {
			Log.e(TAG, e.getMessage());
			throw (e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw (e);
		} finally {
			// The parser is closed on every path, and an error while closing is only printed.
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
