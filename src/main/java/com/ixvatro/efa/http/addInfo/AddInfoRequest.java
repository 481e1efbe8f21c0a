/*
 * Builds the GET URL for the XML_ADDINFO_REQUEST endpoint and runs it, using the active profile's
 * configuration, today's date filters, the info-ID filters, the coordinate format and any extra
 * parameters. start() builds the URL, marks the request active and issues it with this object as
 * its own listener. When the response arrives, an AddInfoResponseHandler parses it into the shared
 * notes list. Each callback is then forwarded to the wrapped listener, with this request passed as
 * the source. abort() stops both the HTTP request and any parsing in progress.
 */
package com.ixvatro.efa.http.addInfo;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class AddInfoRequest extends HttpGetRequest implements IHttpListener {
	private AddInfoResponseHandler handler;
	private String coordOutputFormat=AppConfig.getInstance().Map_Name;
	private ArrayList<String> filterInfoIds=new ArrayList<String>();
	private IHttpListener listener=null;
	/**
	 * The handler appends parsed notes directly into this list, and getNotes returns the same
	 * instance.
	 */
	private final ArrayList<Note> notes=new ArrayList<Note>();
	
	public AddInfoRequest(IHttpListener listenerObject)
	{
		listener=listenerObject;
	}
	
	@Override
	public void abort(){
		super.abort();
		
		if (handler!=null){
			handler.abort();
		}
	}
	
	@Override
	public String generateUrl() {
		String key=ProfileManager.getInstance().getActiveEfaKey();		
		AppConfig.EfaConfig cfg=AppConfig.getInstance().EfaConfigs.get(key);
		// AddInfo_BaseUrl overrides the general BaseUrl. A trailing slash is ensured, so a base of
		// "host/efa" becomes "host/efa/XML_ADDINFO_REQUEST?".
		String result=(cfg.AddInfo_BaseUrl!=null) ? cfg.AddInfo_BaseUrl : cfg.BaseUrl;
		if (!result.endsWith("/")){
			result+="/";
		}
		result+="XML_ADDINFO_REQUEST?";
	
		if(cfg.AddInfo_SendLanguageParam)
		{
			result += "language="+I18n.usedLanguage+"&";
		}
		
		Calendar c=Calendar.getInstance();
		int year=c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to get the calendar month number.
		int month=c.get(Calendar.MONTH)+1;
		int day=c.get(Calendar.DAY_OF_MONTH);
		
		// Padding gives the dd-MM-yyyy form the filters use. For example, day 5 and month 3 become
		// "05-03-", followed by a four-digit year.
		String yearS=""+year;
		while (yearS.length()<4){
			yearS="0"+yearS;
		}
		String monthS=""+month;
		if (monthS.length()<2){
			monthS="0"+monthS;
		}				
		String dayS=""+day;
		if (dayS.length()<2){
			dayS="0"+dayS;
		}			
		
		if(AppConfig.getInstance().AddInfoRequest_UseCurrentDatePublicatedFilter)
		{
			result += "filterDatePublication="+dayS+"-"+monthS+"-"+yearS+"&";
		}
		if(AppConfig.getInstance().AddInfoRequest_UseCurrentDateValidFilter)
		{
			result += "filterDateValid="+dayS+"-"+monthS+"-"+yearS+"&";
		}
		if(AppConfig.getInstance().AddInfoRequest_UseSeparateValidIntervalFilter)
		{
			result += "filterValidIntervalStart="+dayS+"-"+monthS+"-"+yearS+"&";		
			// The interval ends on the same day and month one year later.
			String nextYearS=""+(year+1);
			while (nextYearS.length()<4){
				nextYearS="0"+nextYearS;
			}
			result += "filterValidIntervalEnd="+dayS+"-"+monthS+"-"+nextYearS+"&";
		}
		
		// This parameter is always present and carries no trailing "&", so every parameter after
		// it prepends its own separator.
		result += "filterPublicationStatus=current";
		
		Iterator<String> iterator= filterInfoIds.iterator();
		while (iterator.hasNext()){
			String s=iterator.next();
			result+="&"+"filterInfoID="+s;
		}
		
		if (coordOutputFormat!=null){
			result+="&coordOutputFormat="+coordOutputFormat;
		}
		
		// The superclass's extra parameters are appended only when the string is non-empty.
		String ap=generateAdditionalParameterString();
		if (ap!=null && ap.length()>0){
			result+="&";
			result+=ap;
		}		
		
		String addP=AppConfig.getInstance().EfaConfigs.get(key).AddInfo_AdditionalParameters;
		
		if (addP!=null){
			// A leading "&" is added only if the configured string lacks one, which avoids a
			// doubled separator.
			if (!addP.startsWith("&")){
				result+="&";
			}
			result+=addP;
		}
		
		return result;
	}
	
	public ArrayList<Note> getNotes(){
		return notes;
	}

	@Override
	public void onAborted(HttpRequest req) {
		// The inner request's return code is copied first, so the listener can read it from this
		// object.
		setReturnCode(req.getReturnCode());
		if (listener!=null) listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest req) {
		if (listener!=null) listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest req) {
		// If the request was aborted before the response arrived, nothing is parsed or forwarded.
		if (isActive()==false){
			return;
		}
		// A fresh handler is made for each response, and it shares the live listener so notes can
		// be pushed out one by one as they complete.
		handler=new AddInfoResponseHandler(notes);
		handler.setLiveListener(getLiveListener());
		
		long startTime=System.currentTimeMillis();
		HttpRequest.parseXmlResponse(req.getInputStream(), handler);
		
		// An abort during parsing suppresses the final notification.
		if (handler.isActive()==false){
			return;
		}
		
		long stopTime=System.currentTimeMillis()-startTime;
		Log.v("AddInfoRequest", "Parsing took "+stopTime+"ms.");
		
		if (listener!=null) listener.onResponseReceived(this);		
	}

	@Override
	public void start() {
		String url=generateUrl();
		setActive(true);
		HttpRequest.request(url,false,this);
	}

	public ArrayList<String> getFilterInfoIds() {
		return filterInfoIds;
	}

	public void setFilterInfoIds(ArrayList<String> filterInfoIds) {
		
		// Passing null empties the current list rather than storing null. A non-null argument
		// replaces the field, so the caller's list becomes shared.
		if (filterInfoIds==null){
			this.filterInfoIds.clear();
		} else this.filterInfoIds = filterInfoIds;
	}
	
	

}
