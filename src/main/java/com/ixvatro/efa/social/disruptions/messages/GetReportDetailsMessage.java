/*
 * Requests the details of one report and parses the reply into a GetReportDetailsResponse:
 * content, creator flag and name, liability, references and any error. Unlike the list parsers,
 * the outer loop stays on each field name, and every branch advances to its own value with
 * nextValue. References are collected from an array of {Type, Data} objects. A Permits field
 * updates the ProfileManager singleton.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportDetailsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReportDetailsMessage {
	private static final String	TAG				= "GetReportDetailsMessage";
	public static final String	REFERENCES		= "References";
	public static final String	DATA			= "Data";
	public static final String	TYPE			= "Type";
	public static final String	LIABILITY		= "Liability";
	public static final String	CREATOR_NAME	= "CreatorName";
	public static final String	CREATOR			= "Creator";
	public static final String	CONTENT			= "Content";
	public static final String	CODE			= "Code";
	public static final String	ERROR			= "Error";
	private static final String	USER_ID			= "UserId";
	private static final String	REPORT_ID		= "ReportId";
	private static final String PERMITS = "Permits";
	
	
	/**
	 * Sends ReportId and UserId, with Permits only when the flag is true. A JSONException is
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
	
	public static GetReportDetailsResponse parseResponse(InputStream inStream) throws IOException {
		GetReportDetailsResponse response = new GetReportDetailsResponse();
		
		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jp = null;
		try {
			jp = jsonFactory.createJsonParser(inStream);
			String fieldName = "";
			
			// skip the opening START_OBJECT
			jp.nextToken(); 
			// Each pass normally lands on a field name. A field matching no branch is not advanced
			// past, so the next pass lands on its value. That value's current name is still the
			// field's name and again matches nothing.
			while(jp.nextToken()!=JsonToken.END_OBJECT) {
				fieldName = jp.getCurrentName();
				fieldName = jp.getCurrentName();
				
				// Names are matched regardless of case, and nextValue then moves onto the string
				// value.
				if((CONTENT.toUpperCase().equals(fieldName.toUpperCase()))) {
					jp.nextValue();
					response.setContent(jp.getText());
				}
				else if(fieldName.toUpperCase().equals(REFERENCES.toUpperCase())) {
					// Steps onto START_ARRAY, so an empty array ends the loop at once.
					jp.nextToken();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Reference ref = new Reference();
						
						// This loop visits both the name token and the value token of each
						// reference field, and getCurrentName gives the field's name for both. So
						// setType and setData each run twice, first with the name text and then
						// with the value text, which is what remains. For example, {"Type":"Line"}
						// calls setType("Type") and then setType("Line").
						while(jp.nextToken()!=JsonToken.END_OBJECT) {
							fieldName = jp.getCurrentName();
							if(TYPE.toUpperCase().equals(fieldName.toUpperCase())) {
								ref.setType(jp.getText());
							}
							else if(DATA.toUpperCase().equals(fieldName.toUpperCase())) {
								ref.setData(jp.getText());
							}
						}
						// The reference is added once its object closes.
						response.getReferencesList().add(ref);
					}
				}
				else if(CREATOR.toUpperCase().equals(fieldName.toUpperCase())){
					jp.nextValue();
					response.setCreator(jp.getBooleanValue());
				}
				else if(CREATOR_NAME.toUpperCase().equals(fieldName.toUpperCase())){
					jp.nextValue();
					response.setCreatorName(jp.getText());
				}
				else if(LIABILITY.toUpperCase().equals(fieldName.toUpperCase())){
					jp.nextValue();
					// Liability is read as a float.
					response.setLiability(jp.getFloatValue());
				}
				else if(CODE.toUpperCase().equals(fieldName.toUpperCase())){
					jp.nextValue();
					response.setErrorCode(jp.getIntValue());
				}
				else if(ERROR.toUpperCase().equals(fieldName.toUpperCase())){
					jp.nextValue();
					response.setErrorMessage(jp.getText());
				}
				else if(fieldName.toUpperCase().equals(GetReportDetailsMessage.PERMITS.toUpperCase())) {
					jp.nextValue();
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
