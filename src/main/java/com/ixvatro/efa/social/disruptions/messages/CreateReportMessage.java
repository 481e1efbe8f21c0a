/*
 * Builds request bodies for creating one report or a batch of reports, and reads the create reply
 * into a CreateReportResponse. Both builders turn each Reference into a {Type, Data} object inside
 * a References array. The parser keeps ReportId, Code and Error, and forwards Permits to the
 * ProfileManager singleton as a side effect. Unlike the single-report builder, createBatchRequest
 * puts a Type on each report and never adds Permits.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateReportMessage {
	public static final String	TYPE			= "Type";
	public static final String	DATA			= "Data";
	private static final String	TAG				= "CreateReportMessage";
	
	private static final String	REPORT_ID		= "ReportId";
	
	public static final String	CONTENT			= "Content";
	
	private static final String REPORTS = "Reports";
	public static final String	NOTE = "Note";
	public static final String VALUE = "Value";
	
	private static final String	USER_ID			= "UserId";
	private static final String	REFERENCES		= "References";
	private static final String	PERMITS			= "Permits";
	private static final String	ERROR			= "Error";
	private static final String	CODE			= "Code";
	
	public static final String LINE = "Line";
	public static final String STOP = "Stop";
	
	
	/**
	 * References is always present, and an empty referencesList gives an empty array. Permits
	 * appears only when the flag is true. A JSONException is logged and rethrown.
	 */
	public static JSONObject createJson(String content, List<Reference> referencesList, String userId, boolean permits) throws JSONException {
		JSONObject obj = new JSONObject();
		try {
			JSONArray references = new JSONArray();
			obj.put(CONTENT, content);
			obj.put(USER_ID, userId);
			   
			for (Reference reference : referencesList) {
				JSONObject ref = new JSONObject();
				ref.put(TYPE, reference.getType());
				ref.put(DATA, reference.getData());
				references.put(ref);
			}
			obj.put(REFERENCES, references);
			
			if(permits) obj.put(CreateReportMessage.PERMITS, permits);
			
			return obj;
		}
		catch(JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}
	}
	
	public static CreateReportResponse parseResponse(InputStream inStream) throws IOException {
		com.ixvatro.efa.social.disruptions.data.CreateReportResponse response = new com.ixvatro.efa.social.disruptions.data.CreateReportResponse();
		
		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jp = null;
		try {
			// The whole stream is read into memory first and decoded with the platform default
			// charset, then parsed from that String.
			jp = jsonFactory.createJsonParser(new String(HttpRequest.readStreamToArray(inStream)));
			String fieldName;
			
			// skip the opening START_OBJECT
			jp.nextToken(); 
			// Stops on the closing brace or when input runs out (a null current token), so a
			// truncated reply ends the loop instead of spinning.
			while(jp.nextToken()!=JsonToken.END_OBJECT && jp.getCurrentToken()!=null) {
				fieldName = jp.getCurrentName();
				
				// Tokens with no name attached are passed over without reading a value.
				if(fieldName!=null){
					if(REPORT_ID.toUpperCase().equals(fieldName.toUpperCase())) {
						// The loop sits on the field name, so each branch steps to the value
						// itself. Unmatched fields have their value skipped whole.
						jp.nextValue();
						response.setReportId(jp.getIntValue());
					}
					else if(CODE.toUpperCase().equals(fieldName.toUpperCase())) {
						jp.nextValue();
						response.setErrorCode(jp.getIntValue());
					}
					else if(ERROR.toUpperCase().equals(fieldName.toUpperCase())) {
						jp.nextValue();
						response.setErrorMessage(jp.getText());
					}
					else if(CreateReportMessage.PERMITS.toUpperCase().equals(fieldName.toUpperCase())) {
						jp.nextValue();
						ProfileManager.getInstance().setMobileCommunityPermits(jp.getIntValue());
					}
					else {
						// Steps onto the unknown field's value and, if it is an object or array,
						// jumps to its end, keeping the loop aligned on field names.
						jp.nextValue();
						jp.skipChildren();
					}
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
			// Closing happens after failures too, and a close error is only printed.
			if(jp!=null)
				try {
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		return response;
	}
	
	/**
	 * Each report carries Content, Type and its own References array, and the top level holds
	 * Reports and UserId. On a JSONException the stack trace is printed and the object built so
	 * far is returned instead of throwing.
	 */
	public static JSONObject createBatchRequest(ArrayList<Report> reports, String userId) {
		JSONObject obj = new JSONObject();
		JSONArray reportsArray = new JSONArray();
		
		try {
			// Reports are written in the order of the input list.
			for (Report report : reports) {
				JSONObject json = new JSONObject();
				json.put(CONTENT, report.getContent());
				json.put(TYPE, report.getType());
				
				JSONArray references = new JSONArray();
				for (Reference ref : report.getReferencesList()) {
					JSONObject jsonRef = new JSONObject();
					jsonRef.put(TYPE, ref.getType());
					jsonRef.put(DATA, ref.getData());
					references.put(jsonRef);
				}
				json.put(REFERENCES, references);
				
				reportsArray.put(json);
			}
			
			obj.put(REPORTS, reportsArray);
			obj.put(USER_ID, userId);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
}
