/*
 * Builds a form-encoded POST body describing the trip monitoring jobs, sends it to the
 * journey-check endpoint of the active EFA profile, and parses the XML answer with a
 * JourneyCheckResponseHandler. The handler receives the same job list this request holds, so
 * delays and disruptions from the response end up on those job objects. The isActive flag is set
 * by start() and cleared after a successful parse, and responses arriving while it is false are
 * ignored. The outer listener is then handed this request, whose getTripMonitoringJobs() exposes
 * the updated jobs.
 */
package com.ixvatro.efa.http.JourneyCheck;

import android.util.Log;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class JourneyCheckRequest extends HttpPostRequest implements IHttpListener
{
	private ArrayList<TripMonitoringJob> tripMonitoringJobs = new ArrayList<TripMonitoringJob>();
	private IHttpListener listener;
	private JourneyCheckResponseHandler handler;
	
	/**
	 * When true, the body starts with fixed zero session and request IDs.
	 */
	protected boolean requiresEFASession = false;
	
	private final String LOG_TAG = JourneyCheckRequest.class.getSimpleName();
	
	public JourneyCheckRequest(ArrayList<TripMonitoringJob> tripMonitoringJobs, IHttpListener listener)
	{
		this.tripMonitoringJobs = tripMonitoringJobs;
		this.listener = listener;
	}
	
	@Override
	public String generateUrl()
	{
		// The dedicated journey-check base URL wins; the profile's general BaseUrl is used only
		// when that is null.
		String firstEfaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(firstEfaKey).JourneyCheckRequest_BaseUrl;
		
		if(baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(firstEfaKey).BaseUrl;
		
		if (!baseUrl.endsWith("/"))
			baseUrl += "/";
		
		baseUrl += "XML_JOURNEYCHECK_REQUEST";
		
		return baseUrl;
	}
	
	private String generatePostData()
	{
		StringBuilder request = new StringBuilder();
		
		if(requiresEFASession)
			request.append("sessionID=0&requestID=0&");
		
		request.append("language=");
		request.append(I18n.usedLanguage);
		
		// jobNo advances only for jobs that are actually written, so job numbers in the body stay
		// contiguous (job1, job2, ...) even when jobs are skipped.
		int jobNo = 1;
		if(this.tripMonitoringJobs != null)
		{
			for(TripMonitoringJob job : tripMonitoringJobs)
			{
				// Jobs outside their monitoring hours are left out of the request entirely.
				if(job.getJourneys() != null && !job.isOutsideMonitoringHours())
				{
					// Skip jobs in which no journey has a threshold set
					ArrayList<TripMonitoringJourney> usableJourneys = new ArrayList<>();
					for(TripMonitoringJourney journeyCandidate : job.getJourneys())
						if (journeyCandidate.getFilter().getThreshold() != -1)
							usableJourneys.add(journeyCandidate);
					
					// The threshold check only decides whether the job is sent; the loop below
					// still writes every journey of the job, including those with threshold -1.
					if(usableJourneys.size() != 0)
					{
						request.append("&");
						// JobID
						request.append("job" + jobNo + "JobId=" + job.getId());
						
						// SubRequests (Filters)
						int moNo = 1;
						for(TripMonitoringJourney mo : job.getJourneys())
						{
							if(mo.getLine() != null)
							{
								// The EFA line ID is used only when it is longer than four
								// characters; otherwise the line's push identifier goes into the
								// same Line parameter.
								String efaLineID = mo.getLine().getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>:");
								if(efaLineID.length()>4)
									request.append("&job" + jobNo + "MO" + moNo + "Line=" + efaLineID);
								else
									request.append("&job" + jobNo + "MO" + moNo + "Line=" + mo.getLine().getPushIdentifier());
							}
							
							if (mo.getStops() != null)
							{
								// StopID
								int currentStopNo = 1;
								for (Odv stop: mo.getStops())
								{
									// Only stops flagged with attribute MonitorStop set to "true"
									// are numbered; the counter also advances for such a stop with
									// a null ID, so Stop numbers may have gaps.
									if (stop.getAttributes().containsKey("MonitorStop") &&
										"true".equals(stop.getAttribute("MonitorStop")))
									{
										if (stop.getID() != null)
											request.append("&job" + jobNo + "MO" + moNo + "Stop" +	currentStopNo + "Id=" + stop.getID());
										currentStopNo++;
									}
								}
							}
							
							// Example shape for the first job's first journey:
							// "&job1MO1Line=...&job1MO1Stop1Id=...&job1MO1Date=<today as
							// yyyyMMdd>".
							String currTime = DateTimeHelper.getDateString(DateTimeHelper.now(), "yyyyMMdd");
							// Date
							request.append("&job" + jobNo + "MO" + moNo + "Date=" + currTime);
							
							// DepTime - monitoring departures from now
							if(mo.getFilter().getFromTime() != -1)
							{
								// The filter's fromTime only switches this parameter on; the value
								// sent is the current time as HHmm, not fromTime.
								request.append("&job" + jobNo + "MO" + moNo + "DepTime=" +
											   DateTimeHelper.getDateString(DateTimeHelper.now(), "HHmm"));
							}
							
							// Arrival time
							if (mo.getFilter().getToTime() != -1)
							{
								// Unlike DepTime, ArrTime carries the filter's own toTime,
								// reformatted to HHmm.
								request.append("&job" + jobNo + "MO" + moNo + "ArrTime=" +
											   DateTimeHelper.getTimeString(mo.getFilter().getToTime(), "HHmm", "HHmm"));
							}
							
							moNo++;
						}
						jobNo++;	
					}
				}
			}
		}
		return request.toString();
	}
	
	public ArrayList<TripMonitoringJob> getTripMonitoringJobs()
	{
		return this.tripMonitoringJobs;
	}
	
	private boolean isActive = false;
	
	@Override
	public boolean isActive()
	{
		return isActive;
	}
	
	@Override
	public void start()
	{
		isActive = true;
		MDVLogger.d(LOG_TAG, this.generatePostData());
		JourneyCheckRequest.request(this.generateUrl(), this.generatePostData().getBytes(), "", this);
	}
	
	@Override
	public void onAborted(HttpRequest request)
	{
		this.listener.onAborted(request);
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}
	
	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// Drops responses that arrive when the request is not active.
		if (!this.isActive())return;		
		// Create the Handler
		this.handler = new JourneyCheckResponseHandler(this.tripMonitoringJobs);
		// Start parsing
		long lastStep = System.currentTimeMillis();
		
		byte[] bytes = HttpRequest.readStreamToArray(request.getInputStream());
		
		HttpRequest.parseXmlResponse(bytes, this.handler);
		// If the handler was aborted during parsing, the method returns here without notifying the
		// listener and isActive stays true.
		if (!handler.isActive())return;
		
		
		Log.v("JourneyCheckReuqest", "Parsing took " + (System.currentTimeMillis() - lastStep) + "ms.");
		// The listener gets this request rather than the raw HTTP request, so it can read the jobs
		// that now hold the parsed results.
		if (this.listener != null) this.listener.onResponseReceived(this);
		this.isActive = false;
	}
}
