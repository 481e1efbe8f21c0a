package com.ixvatro.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateRatingMessage;
import com.ixvatro.efa.social.disruptions.messages.ReportAbuseMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class DisruptionList extends Activity {

	private static final String STATE_DISRUPTIONS_LIST = "Disruptions.List";

	public static final String HTMLENCODING_UTF8 = "UTF-8";
	public static final String HTMLENCODING_ISO88591 = "ISO-8859-1";
	
	private LinearLayout content;
	private TextView headerText;
	private ImageView headerIcon;
	protected boolean isPositioningStarted = false;
	private ActionBarController actionBar;
	private ProgressDialog progressDialog;
	private ImageButton createDisruptionMessage;
	
	/**
	 * Handles every link tapped in the page and returns true in all branches, so the WebView never
	 * navigates away from the generated page itself.
	 */
	private class DisruptionWebClient extends WebViewClient {

		public DisruptionWebClient() {
			
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			if (url.startsWith("vote:"))
			{
				// Without a community ID no request is sent and the tap is silently consumed.
				String community_id = ProfileManager.getInstance().getMobileCommunityID();
				if(community_id == null)
					return true;
				
				String reportID = url.substring(7, url.indexOf("?"));
				String vote = url.substring(url.indexOf("?") + 1);
				
				JSONObject jsonText = null;
				// "correct" sends rating 1 and "incorrect" sends rating 0; any other suffix leaves
				// jsonText null and nothing is sent.
				if (vote.equals("correct"))
				{
					try {
						jsonText = CreateRatingMessage.createJson(1, "", Integer.parseInt(reportID), community_id, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (vote.equals("incorrect"))
				{
					try {
						jsonText = CreateRatingMessage.createJson(0, "", Integer.parseInt(reportID), community_id, true);
					} catch (Exception e) {
						e.printStackTrace();
					}									
				}
				
				if (jsonText != null)
				{
					HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl+"/createRating/", jsonText.toString().getBytes(),
						null, new IHttpListener() {

							// Error code 0 means a new rating and 23 means an earlier rating was
							// replaced; any other code produces no further toast.
							public void onResponseReceived(HttpRequest request) {
								try {
									CreateRatingResponse createRatingResponse = CreateRatingMessage.parseResponse(request.getInputStream());
									
									if (createRatingResponse.getErrorCode() == 0) {
											showToast( I18n.get("CommunityDisruptions.RatingSent"));
									}
									else if (createRatingResponse.getErrorCode() == 23) {
										showToast(I18n.get("CommunityDisruptions.RatingUpdated"));
									}
								} catch (IOException e) {
									e.printStackTrace();
									showToast(I18n.get("CommunityDisruptions.RatingFailed"));
								}
							}
							protected void showToast(final String text) {
								// The toast is posted to the UI thread so it is shown there
								// whichever thread invokes the listener.
								DisruptionList.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(DisruptionList.this, text, Toast.LENGTH_SHORT).show();
									}
								});
							}
							public void onContentUpdate(final HttpRequest request) {
							}
							// An aborted request gets the same failure message as an unreadable
							// response.
							public void onAborted(HttpRequest request) {
								showToast( I18n.get("CommunityDisruptions.RatingFailed"));
							}			
					});
					
					// immediate feedback for the user while the request is still running
					DisruptionList.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), I18n.get("CommunityDisruptions.ThanksForYourFeedback"), Toast.LENGTH_SHORT).show();
						}
					});
				}		
				
			}
			else if (url.startsWith("reportabuse:"))
			{
				String community_id = ProfileManager.getInstance().getMobileCommunityID();
				if(community_id == null)
					return true;
				
				String noteID = url.substring(14, url.indexOf("?"));
				JSONObject json = null;
				try {
					json = ReportAbuseMessage.createJson(community_id, Integer.parseInt(noteID));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (json != null)
				{
					HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl+"/reportAbuse/", json.toString().getBytes(),
							null, new IHttpListener() {
	
								public void onResponseReceived(HttpRequest request) {
									try {
										// Only error code 0 is confirmed; other codes show nothing
										// beyond the thanks toast below.
										if (ReportAbuseMessage.parseResponse(request.getInputStream()).getErrorCode() == 0) {
										    showToast( I18n.get("CommunityDisruptions.AbuseReported"));
										}
									} catch (IOException e) {
										e.printStackTrace();
										showToast(I18n.get("CommunityDisruptions.ReportAbuseFailed"));
									}
								}
								protected void showToast(final String text) {
									DisruptionList.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(DisruptionList.this, text, Toast.LENGTH_SHORT).show();
										}
									});
								}
								public void onContentUpdate(final HttpRequest request) { }
								public void onAborted(HttpRequest request) { showToast(I18n.get("CommunityDisruptions.ReportAbuseFailed")); }			
					});
					
					// Shown right after the request is started, before any response, just like the
					// vote branch.
					DisruptionList.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), I18n.get("CommunityDisruptions.ThanksForYourFeedback"), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			else
			{
				// Links from booking info, reference links and note links fall through to here and
				// go to whatever app handles ACTION_VIEW for the URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			return true;
		}
	}

	/**
	 * Builds the whole page as one HTML string on the calling thread, then creates and attaches
	 * the WebView on the UI thread. This matters because the location callbacks in onResume call
	 * it too. isActionbarVisible must be true for rating links to appear; onResume passes false
	 * when positioning stopped without a fix.
	 */
	protected void updateNotesFromGlobal(boolean isActionbarVisible)
	{
		Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		// Without a selected line the screen has nothing to show and closes itself.
		if(line == null){
			finish();
			return;
		}
			
		Bitmap icon = ImageHelper.getLineIcon(getApplicationContext(), line.getName(), null, line.getMotType(), line.getSubMot());
		if (icon != null)
			headerIcon.setImageBitmap(icon);
		else
			headerIcon.setVisibility(View.GONE);
		
		headerText.setText(line.getName());
		
		String text = (AppConfig.getInstance().Layout_RTL)? "<html dir=\"RTL\">" : "<html>";
		text += "<body>";
		ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("SelectedReports");
		if (reports != null)
		{			
			// Each report becomes a star rating, a sentence built from its first referenced stop,
			// that line's destination and a localised content key, an optional escaped user note
			// and action links.
			for (Report r : reports)
			{
				text += "<p>";
				ArrayList<Odv> stops = r.getReferencedStops();
				// A report with no referenced stop or line is skipped after its opening paragraph
				// tag has been written.
				if (stops.size() == 0)
					continue;
				Odv stop = stops.get(0);
				
				ArrayList<Line> lines = r.getReferencedLines();
				if (lines.size() == 0)
					continue;
				Line line_ = lines.get(0);
				
				text += "<p>";
				
				// Liability is truncated to whole stars, then padded with empty stars up to five;
				// for example 3.7 gives three filled and two empty, and a value above 5 gives only
				// filled stars.
				int numStars = (int)r.getLiability();
				for( int i = 0; i < numStars ; ++i)
					text += "<img height=\"20\" src=\"file:///android_res/drawable/star_filled.png\" />";
				for( int i = numStars; i < 5 ; ++i)  
					text += "<img height=\"20\" src=\"file:///android_res/drawable/star_empty.png\" alt=\"O\" />";
				text += "</p>";
				
				text += "<b>" + fixEncodingWorkaround( I18n.get("CommunityDisruptions.ReportHeader")) + "</b>" + "<br>";
				
				text += fixEncodingWorkaround( I18n.get("CommunityDisruptions.NearStop")) + " ";
				text += fixEncodingWorkaround( encodeText(stop.getName())) + " ";
				text += fixEncodingWorkaround( this.getBaseContext().getString(R.string.towards)) + " ";
				text += fixEncodingWorkaround( encodeText(line_.getDestination())) + " ";
				// The report content is used as a suffix of a translation key, so the shown
				// sentence depends on a matching I18n entry.
				text += fixEncodingWorkaround( I18n.get("CommunityDisruptions." +  r.getContent()));
				
				text += "<br><br>";
				
				if(r.getReferencedNotes().size() != 0)
				{
					// the note is written by another user, so it is escaped before it goes into the page
					String userNote = r.getReferencedNotes().get(0);
					text += fixEncodingWorkaround( I18n.get("CommunityDisruptions.UserLeftANote") + "<br>" + (userNote != null ? TextUtils.htmlEncode(userNote) : null)) + "<br><br>";
				}
				
				// The user's own reports get a label instead of rating or abuse links.
				if (r.isCreator())
				{
					text += "<font size=\"-1\"><span>";
					text += I18n.get("CommunityDisruptions.ReportIsCreatedByYou");
					text += "</span></font> ";
				}
				else
				{
					// The RTL layout emits the same links as the LTR branch in reverse order:
					// abuse, incorrect, correct, then the prompt.
					if (AppConfig.getInstance().Layout_RTL)
					{	
						if(r.getReferencedNotes().size() != 0)
						{
							text += "<a href=\"reportabuse://" + r.getId() + "?\">" + I18n.get("CommunityDisruptions.ReportAbuse") + "</a></span>";
							text += " | ";
						}
						
									
						// Rating is offered only when distance is below 500. Because
						// calculateDistanceToReportLocation returns 0 when it cannot measure, the
						// flag is what keeps the links hidden after a failed location lookup.
						if (isActionbarVisible && calculateDistanceToReportLocation(r) < 500)
						{
							text +=	"<a href=\"vote://" + r.getId() + "?incorrect\">" + I18n.get("CommunityDisruptions.Incorrect") + "</a></span>";
							text += " | ";
							text +=	"<span><a href=\"vote://" + r.getId() + "?correct\">" + I18n.get("CommunityDisruptions.Correct") + "</a>";
							text += "<font dir=\"LTR\" size=\"-1\"><span>";
							text += I18n.get("CommunityDisruptions.RateThisReport");
							text += "</span></font> ";
						}
					}
					else
					{
						if(isActionbarVisible && calculateDistanceToReportLocation(r) < 500)
						{
							text += "<font size=\"-1\"><span>";
							text += I18n.get("CommunityDisruptions.RateThisReport");
							text += "</span></font> ";
							text +=	"<span><a href=\"vote://" + r.getId() + "?correct\">" + I18n.get("CommunityDisruptions.Correct") + "</a>";
							text += " | ";
							text +=	"<a href=\"vote://" + r.getId() + "?incorrect\">" + I18n.get("CommunityDisruptions.Incorrect") + "</a></span>";
						}
						
						// Abuse reporting is offered only when the report carries a user note.
						if(r.getReferencedNotes().size() != 0)
						{
							text += " | ";
							text += "<a href=\"reportabuse://" + r.getId() + "?\">" + I18n.get("CommunityDisruptions.ReportAbuse") + "</a></span>";
						}
					}
						
					text += "</p>";
				}
				
				text += "<hr size=\"1\">";
			}
		}
		
		BookingInfo bookingInfo = (BookingInfo)GlobalDataManager.getInstance().getGlobalValue("SelectedBookingInfo");
		if (bookingInfo != null)
		{
			text += "<p>";
			text += "<b>" + fixEncodingWorkaround( I18n.get("BookingRequired")) + "</b>" + "<br>";
			// The booking link is HTML-escaped before going into the href; a tap on it reaches the
			// ACTION_VIEW branch of DisruptionWebClient.
			text += "<a href=\"" + encodeText(bookingInfo.getBookingLink()) + "\">" + I18n.get("BookingLink") + "</a>";
			text += "</p>";
			
			text += "<div class=\"aligncenter\" style=\"height:0;border-top:2px solid #C3CDD9;font-size:0;\">-</div> ";
		}
		
		ArrayList<Note> notes = (ArrayList<Note>)GlobalDataManager.getInstance().getGlobalValue("SelectedDisruptions");
		if (notes != null)
		{
			// Sort the list by priority level
			Collections.sort(notes, new Comparator<Note>() {
				@Override
				public int compare(Note o1, Note o2) {
					if (o1.getPriority() == null || o2.getPriority() == null)
						return 0;
									
					if (Note.getPriorityLevel(o1.getPriority()) < Note.getPriorityLevel(o2.getPriority()))
						return -1;
					else if (Note.getPriorityLevel(o1.getPriority()) > Note.getPriorityLevel(o2.getPriority()))	
						return 1;
					else
						return 0;
				}
			});
			
			// Rebuilds the list by inserting each note before the first entry with a strictly
			// lower priority level, so the final order is highest level first and equal levels
			// keep their order from the sorted list.
			ArrayList<Note> sortedNotes = new ArrayList<Note>();
			for (Note n : notes)
			{
				boolean isInserted = false;
				for(int i = 0; i < sortedNotes.size(); ++i)
				{
					if (Note.getPriorityLevel(sortedNotes.get(i).getPriority()) < Note.getPriorityLevel(n.getPriority()))
					{
						sortedNotes.add(i, n);
						isInserted = true;
						break;
					}
				}
				if (!isInserted)
					sortedNotes.add(n);
			}
			
			for (Note n : sortedNotes)
			{
				// The header may contain markup, so it is reduced to plain text before measuring
				// and escaping.
				String header = Html.fromHtml(n.getHeader()).toString();
				// Long headers are cut only when the note has body text to show. For example, a
				// 150-character header becomes its first 97 characters plus "(...)", 102 in all.
				if (header.length() > 100 && n.getText() != null && n.getText().length() > 0 )
					header = header.substring(0, 97) + "(...)"; 
					
				text += "<p>";
				
				// A header identical to the text is not repeated as a bold title.
				if (!n.getHeader().equals(n.getText()))
					text += "<b>" + fixEncodingWorkaround( encodeText(header)) + "</b>" + "<br>";
				if (n.getText() != null)
					text += fixEncodingWorkaround( n.getText());
				
				// The "More" list appears when the reference link is enabled by config and longer
				// than 3 characters, or when the note has any links.
				if ((AppConfig.getInstance().Disruptions_ShowReferenceLinks && n.getReferenceLink() != null && n.getReferenceLink().length() > 3) || n.getLinks().size() > 0)
				{
					text += "<p>" + I18n.get("More");
					text += "<br/>";
					text += "<ul>";
					
					if (AppConfig.getInstance().Disruptions_ShowReferenceLinks && n.getReferenceLink() != null && n.getReferenceLink().length() > 3)
						text += "<li>" + "<a href=\"" + encodeText(n.getReferenceLink()) + "\">" + encodeText(n.getReferenceLink()) + "</a></li>";
					
					if (n.getLinks().size() > 0)
					{
						for (Link link : n.getLinks())
						{
							String caption = link.getLabel();
							text += "<li>" + "<a href=\"" + encodeText(link.getUrl()) + "\">" + encodeText(caption) + "</a></li>";
						}
					}
					
					
					text += "</ul>";
					text += "</p>";
				}
				
				text += "</p>";
				
				text += "<div class=\"aligncenter\" style=\"height:0;border-top:2px solid #C3CDD9;font-size:0;\">-</div> ";
			}
		}
		text += "</body></html>";
		
		final String html = text;
		runOnUiThread( new Runnable() {
			public void run() 
			{
				
				String efaSystem = ProfileManager.getInstance().getActiveEfaKey();
				// The page encoding follows the active EFA system's XMLEncoding: null or "utf_8"
				// becomes UTF-8, "iso_8859_1" becomes ISO-8859-1, and any other value is passed on
				// unchanged.
				String encoding = AppConfig.getInstance().EfaConfigs.get(efaSystem).XMLEncoding;
				if (encoding == null || encoding.equalsIgnoreCase("utf_8"))
					encoding = HTMLENCODING_UTF8;
				else if (encoding.equalsIgnoreCase("iso_8859_1"))
					encoding = HTMLENCODING_ISO88591;
				
				// A new WebView replaces any earlier one, so repeated calls from onResume and the
				// location callbacks leave a single page.
				content.removeAllViews();
				WebView web = new WebView(getApplicationContext());
				web.setWebViewClient(new DisruptionWebClient());
				web.loadDataWithBaseURL("fake://hostname.com", html, "text/html", encoding, "");
				web.requestLayout();
				web.postInvalidate();
				content.addView(web);
				
				// Hides the soft keyboard against the new view's window.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
			}
		});
	}
	
	/**
	 * Returns the distance, as measured by Odv.distanceTo, from the current position to the
	 * report's first referenced stop. It returns 0 when there is no valid current position or the
	 * report references no stop.
	 */
	private int calculateDistanceToReportLocation(Report report)
	{
		Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
		if (currentOdv == null || !currentOdv.hasValidCoordinates())
			return 0;
		
		ArrayList<Odv> stops = report.getReferencedStops();
		if (stops.size() > 0)
			return stops.get(0).distanceTo(currentOdv);
		
		return 0;
	}

	
	/**
	 * HTML-escapes text from data sources; null stays null, and concatenation then writes the word
	 * "null" into the page.
	 */
	private static String encodeText(String str)
	{
		return str != null ? TextUtils.htmlEncode(str) : null;
	}
	
	/**
	 * Swaps these characters for numeric character references, which are plain ASCII, so they
	 * display the same whether the page is loaded as UTF-8 or ISO-8859-1. The input must not be
	 * null.
	 */
	protected String fixEncodingWorkaround(String str)
	{
		// replace umlauts, sharp s and the euro sign with HTML character references
		str = str.replace("\u00E4", "&#228;");
		str = str.replace("\u00F6", "&#246;");
		str = str.replace("\u00FC", "&#252;");
		str = str.replace("\u00C4", "&#196;");
		str = str.replace("\u00D6", "&#214;");
		str = str.replace("\u00DC", "&#220;");
		str = str.replace("\u00DF", "&#223;");
		str = str.replace("\u0080", "&#8364;");
		return str;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before the content view is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.disruption_list);
		headerIcon = (ImageView)findViewById(R.id.line_disruption_list_mot_icon);
		headerText = (TextView)findViewById(R.id.line_disruption_list_header);
		content = (LinearLayout)findViewById(R.id.line_disruption_list_content);
		
		View root = findViewById(R.id.line_disruption_list_root);
		setActionBar(new ActionBarController(root, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));
		
		// The button is built here; a tap opens CreateDisruptionReport.
		createDisruptionMessage = new ImageButton(getApplicationContext());
		createDisruptionMessage.setImageResource(R.drawable.edit);
		createDisruptionMessage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CreateDisruptionReport.class);
				startActivity(intent);
			}
		});			
		
		
		// Analytics starts only when a key is configured and is stopped again in onDestroy.
		String gaKey = AppConfig.getInstance().GoogleAnalytics_UA;
		if (gaKey != null && gaKey.length() > 0)
			StateManager.getInstance().startGoogleAnalytics(gaKey, getApplication());
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		StateManager.getInstance().stopGoogleAnalytics();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		StateManager.getInstance().changeToState(STATE_DISRUPTIONS_LIST);
		
		// Positioning is needed only when there are reports to rate and no valid current position;
		// otherwise the page is drawn at once with rating links allowed.
		final ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("SelectedReports");
		if ((GlobalDataManager.getInstance().getCurrentOdv() == null || !GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()) && reports != null && reports.size() > 0) 
		{
			String message = ContextProvider.getInstance().getContext().getResources().getString(R.string.please_wait_with_dots);
			showProgressDialog(message, null);
			
			// This flag tells the callbacks whether a fix has already arrived, so onUpdatesStopped
			// does not redraw after onNewCurrentOdv has.
			isPositioningStarted = true;
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
				
				// If updates stop before any fix, the page is drawn with rating links turned off.
				public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorStatus) {
					if (isPositioningStarted)
					{
						hideProgressDialog();	
						updateNotesFromGlobal(false);
					}
				}
				
				// A fix clears the flag first, so a later stop callback does nothing, and then
				// draws the page with rating links allowed.
				public void onNewCurrentOdv(Odv odv) {
					
					isPositioningStarted = false;
					hideProgressDialog();
					
					updateNotesFromGlobal(true);
				}
				
			}, 10000);
		}
		else
			updateNotesFromGlobal(true);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
	}
	
	
	public ActionBarController getActionBarController() { return actionBar; }
	public void setActionBar(ActionBarController a) { actionBar = a; }
	
	/**
	 * Any dialog already open is dismissed first, so at most one is shown; the cancel listener and
	 * cancelable flag are set only when a listener is passed.
	 */
	public synchronized void showProgressDialog(String text, DialogInterface.OnCancelListener cancel_listener)
	{
		hideProgressDialog();
		progressDialog = new ProgressDialog(DisruptionList.this);
		progressDialog.setMessage(text);
		if (cancel_listener != null)
		{
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(cancel_listener);
		}
		progressDialog.show();
	}
	
	/**
	 * Any exception from dismiss is ignored; the field keeps its reference, so later calls may
	 * dismiss the same dialog again.
	 */
	protected void hideProgressDialog()
	{
		try
		{
			if (progressDialog != null)
				progressDialog.dismiss();
		} 
		catch (Exception e) {}
	}
	
}
