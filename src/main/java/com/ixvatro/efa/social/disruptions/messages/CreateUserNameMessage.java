/*
 * Builds the request body for setting a user name, and reads the reply's error code and message
 * into a CreateUserNameResponse. The two static methods are independent. The parser reads only
 * Code and Error, so this exchange leaves ProfileManager untouched.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.CreateUserNameResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserNameMessage {
	
	private static final String	TAG			= "CreateUserNameMessage";
	
	private static final String	USERNAME	= "UserName";
	private static final String	USER_ID		= "UserId";
	private static final String	CODE		= "Code";
	private static final String ERROR		= "Error";
	private static final String PERMITS = "Permits";
	
	
	/**
	 * Sends UserName and UserId, plus Permits only when the flag is true. A JSONException is
	 * logged and rethrown.
	 */
	public static JSONObject createJson(String userName, String userId, boolean permits) throws JSONException{
		JSONObject obj = new JSONObject();
		try {
			obj.put(USERNAME, userName);
			obj.put(USER_ID, userId);
			if(permits) obj.put(PERMITS, permits);
			
			return obj;
		}
		catch(JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}
	}
	
	public static CreateUserNameResponse parseResponse(InputStream inStream) throws IOException {
		CreateUserNameResponse response = new CreateUserNameResponse();
		
		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jp = null;
		try {
			jp = jsonFactory.createJsonParser(inStream);
			String fieldName = "";
			
			// skip the opening START_OBJECT
			jp.nextToken(); 
			// Only END_OBJECT ends this loop. Each pass reads one field name, then steps onto its
			// value.
			while(jp.nextToken()!=JsonToken.END_OBJECT) {
				fieldName = jp.getCurrentName();
				jp.nextToken();
				
				// Matching ignores case. Fields other than Code and Error are read past without
				// being stored.
				if(CODE.toUpperCase().equals(fieldName.toUpperCase())) {
					response.setErrorCode(jp.getIntValue());
				}
				else if(ERROR.toUpperCase().equals(fieldName.toUpperCase())) {
					response.setErrorMessage(jp.getText());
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
					// The parser is closed even when parsing failed, and a close error is only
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
