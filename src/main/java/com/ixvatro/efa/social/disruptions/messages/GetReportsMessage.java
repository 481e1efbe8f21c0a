/*
 * Requests the report list for a user and parses the reply into a GetReportsResponse holding
 * Report objects, each with its own Reference list. Parsing nests three walks: the top-level
 * object, the Reports array of report objects, and each report's References array of {Type, Data}
 * objects. At every level the code reads a field name, then steps onto its value before matching.
 * Code and Error go onto the response, and Permits is written to the ProfileManager singleton.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReportsMessage {
	private static final String	TAG				= "GetReportsMessage";
	
	private static final String	REFERENCES		= "References";
	private static final String	USER_ID			= "UserId";
	public static final String	DATA			= "Data";
	public static final String	TYPE			= "Type";
	public static final String	LIABILITY		= "Liability";
	public static final String	CREATOR			= "Creator";
	private static final String	AMOUNT_RATINGS	= "AmountRatings";
	public static final String	CONTENT			= "Content";
	private static final String	ID				= "Id";
	private static final String	CODE			= "Code";
	private static final String	ERROR			= "Error";
	private static final String	REPORTS			= "Reports";
	public static final String	CREATION_TIME	= "CreatedAt";
	private static final String PERMITS = "Permits";
	
	/**
	 * Sends only UserId, plus Permits when the flag is true. A JSONException is logged and
	 * rethrown.
	 */
	public static JSONObject createJson(String userId, boolean permits) throws JSONException {
		JSONObject obj = new JSONObject();
		try {
			obj.put(USER_ID, userId);
			if(permits) obj.put(PERMITS, permits);
			
			return obj;
		}
		catch(JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}
	}
	
	public static GetReportsResponse parseResponse(InputStream inStream) throws IOException {
		GetReportsResponse response = new GetReportsResponse();
		
		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jp = null;
		try {
			jp = jsonFactory.createJsonParser(inStream);
			String fieldName = "";
			
			// skip the opening START_OBJECT
			jp.nextToken(); 
			while(jp.nextToken()!=JsonToken.END_OBJECT) {
				fieldName = jp.getCurrentName();
				// Moves onto the value, which for Reports is START_ARRAY.
				jp.nextToken();
				
				if(fieldName.toUpperCase().equals(REPORTS.toUpperCase())) {
					// Each pass begins on one report's START_OBJECT, so an empty Reports array
					// adds no reports. For example,
					// {"Reports":[{"Id":7,"References":[{"Type":"Line","Data":"U2"}]}]} gives one
					// report with Id 7 and one reference.
					while (jp.nextToken()!=JsonToken.END_ARRAY)
					{
						Report report = new Report();
						
						while (jp.nextToken()!=JsonToken.END_OBJECT) {
							fieldName = jp.getCurrentName();
							// Each report field is read as name first, then the value it is
							// matched on.
							jp.nextToken();
							
							if(ID.toUpperCase().equals(fieldName.toUpperCase())) {
								report.setId(jp.getIntValue());
							}
							else if(CONTENT.toUpperCase().equals(fieldName.toUpperCase())) {
								report.setContent(jp.getText());
							}
							else if(TYPE.toUpperCase().equals(fieldName.toUpperCase())) {
								report.setType(jp.getText());
							}
							else if(LIABILITY.toUpperCase().equals(fieldName.toUpperCase())) {
								report.setLiability(jp.getFloatValue());
							}
							else if(AMOUNT_RATINGS.toUpperCase().equals(fieldName.toUpperCase())) {
								// AmountRatings is stored through setRating as an int.
								report.setRating(jp.getIntValue());
							}
							else if(CREATOR.toUpperCase().equals(fieldName.toUpperCase())) {
								report.setCreator(jp.getBooleanValue());
							}
							else if(CREATION_TIME.toUpperCase().equals(fieldName.toUpperCase())) {
								// CreatedAt is kept as the raw text from the reply, with no date
								// parsing here.
								report.setCreationTime(jp.getText());
							}
							else if(fieldName.toUpperCase().equals(REFERENCES.toUpperCase())){
								// An empty References array leaves the report's list unchanged.
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									Reference ref = new Reference();
									while(jp.nextToken()!=JsonToken.END_OBJECT) {
										fieldName = jp.getCurrentName();
										jp.nextToken();
										if(TYPE.toUpperCase().equals(fieldName.toUpperCase())) {
											ref.setType(jp.getText());
										}
										else if(DATA.toUpperCase().equals(fieldName.toUpperCase())) {
											ref.setData(jp.getText());
										}
									}
									// Appended after the reference's closing brace, in reply
									// order.
									report.getReferencesList().add(ref);
								}
							}
						}
						// The report is appended once its object closes, with all its references
						// already attached.
						response.getReportList().add(report);
					}

				}
				else if(CODE.toUpperCase().equals(fieldName.toUpperCase())){
					response.setErrorCode(jp.getIntValue());
				}
				else if(ERROR.toUpperCase().equals(fieldName.toUpperCase())){
					response.setErrorMessage(jp.getText());
				}
				else if(fieldName.toUpperCase().equals(GetReportsMessage.PERMITS.toUpperCase())) {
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
