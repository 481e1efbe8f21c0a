/*
 * Downloads POI hierarchy XML on AsyncTask pool threads and turns it into PoiHierarchy objects.
 * startAllHierarchiesRequest reads the configured root URL and appends one entry per child element
 * of the first itdPoiHierarchyRoot element to poiHierarchies. startSubHierarchiesRequest takes a
 * parent, clears its sub list, sends a stop-finder query built from the parent's value, and fills
 * that sub list from the last child of the first sf element. Both tasks write the shared
 * poiHierarchy, poiHierarchies and nodelist fields from background threads. On the UI thread the
 * listener gets onResponseReceived when the returned top-level list is non-empty, and onAborted
 * otherwise.
 */
package com.ixvatro.efa.http.poiHierarchy;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class POIHierarchyRequest extends HttpGetRequest implements
		IHttpListener {

	/**
	 * Receives this request itself, so the callee reads results through getPoiHierarchies or
	 * getPoiHierarchy.
	 */
	protected IHttpListener listener;
	/**
	 * Replaced by the parent passed to a sub request, whose sub list the task refills.
	 */
	private PoiHierarchy poiHierarchy = new PoiHierarchy();
	/**
	 * Top-level entries. A new all-hierarchies run does not clear this list, so repeated runs
	 * append, and only an exception in that task empties it.
	 */
	private ArrayList<PoiHierarchy> poiHierarchies = new ArrayList<PoiHierarchy>();
	/**
	 * Set to REQUEST_TYPE_ALL or REQUEST_TYPE_SUB before each task starts, so the listener can
	 * tell which request finished.
	 */
	public String tag="";
	public static final String REQUEST_TYPE_SUB="REQUEST_TYPE_SUB";
	public static final String REQUEST_TYPE_ALL="REQUEST_TYPE_ALL";

	NodeList nodelist;

	public interface PoiHierarchyRequestListener {
		void onErrorFromPointsCMS(POIHierarchyRequest request);

		void onSuccessFromPointsCMS(POIHierarchyRequest request, ArrayList<PoiHierarchy> vectorList);
	}

	/**
	 * Only the listener is kept; the context argument isn't stored.
	 */
	public POIHierarchyRequest(Context context, IHttpListener listener) {
		this.listener = listener;
	}


	@Override
	public void onAborted(HttpRequest request) {

	}

	@Override
	public void onContentUpdate(HttpRequest request) {

	}


	/**
	 * Returns the trimmed value of the first text or CDATA child, skipping other child types. It
	 * returns "" when node is null, has no such child, or a DOMException occurs. For example, <x>
	 * <![CDATA[a]]></x> yields "", because the whitespace text node comes first.
	 */
	public static String getElementValue(Node node) {
		try {
			if (node != null) {
				if (node.hasChildNodes()) {
					Node child = node.getFirstChild();
					while (child != null) {
						if (child.getNodeType() == Node.CDATA_SECTION_NODE
								|| child.getNodeType() == Node.TEXT_NODE) {
							return child.getNodeValue().trim();
						}
						child = child.getNextSibling();
					}
				}
			}
		} catch (DOMException e) {
		}
		return "";
	}

	@Override
	public void onResponseReceived(HttpRequest request) {

	}

	/**
	 * Takes the first descendant named sTag, then its first child. Text, CDATA or comment children
	 * give their untrimmed text, another node type gives getNodeValue, and no child gives "". If
	 * no sTag element exists, item(0) is null and a NullPointerException propagates to the caller.
	 */
	private static String getNode(String sTag, Element eElement) {

		org.w3c.dom.Node nValue = eElement
				.getElementsByTagName(sTag).item(0).getChildNodes().item(0);

		if (nValue instanceof org.w3c.dom.CharacterData) {

			org.w3c.dom.CharacterData cData = (org.w3c.dom.CharacterData) nValue;
			return cData.getTextContent();
		}
		if (nValue != null)
			return nValue.getNodeValue();
		else
			return "";
	}

	// Keeps the parser from resolving external entities in server responses
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		// Each feature is set in its own try, so a parser that rejects one still gets the other.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
	}
	
	
	public PoiHierarchy getPoiHierarchy() {
		return poiHierarchy;
	}

	/**
	 * Returns the live field, which the background task keeps writing.
	 */
	public ArrayList<PoiHierarchy> getPoiHierarchies() {
		return poiHierarchies;
	}


	public void startAllHierarchiesRequest() {
		tag =REQUEST_TYPE_ALL;
		DownloadAllHierarchiesXML getInformationsXMLfromServer = new DownloadAllHierarchiesXML();
		// The pool executor lets this task run in parallel with other AsyncTasks, including a sub
		// request.
		getInformationsXMLfromServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void startSubHierarchiesRequest(PoiHierarchy poiHierarchies) {
		tag =REQUEST_TYPE_SUB;
		DownloadSubHierarchiesXML getInformationsXMLfromServer = new DownloadSubHierarchiesXML();
		// The parent travels as varargs element 0 and is read in doInBackground.
		getInformationsXMLfromServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,poiHierarchies);
	}


	private class DownloadSubHierarchiesXML extends
			AsyncTask<PoiHierarchy, Void, ArrayList<PoiHierarchy>> {

		@Override
		protected ArrayList<PoiHierarchy> doInBackground(
				PoiHierarchy... poiHierarchiesTmp) {
			DefaultHttpClient client = new DefaultHttpClient();
			try {

				// Clearing happens before any network work, so the parent's old sub entries are
				// gone even if the request later fails.
				poiHierarchy = poiHierarchiesTmp[0];
				poiHierarchy.getSubHierarchies().clear();
				String baseUrl = "";
				String efaKey = ProfileManager.getInstance().getActiveEfaKey();
				// The profile's stop-finder base URL wins, falling back to BaseUrl. If both are
				// null, endsWith throws and the generic catch clears the sub list.
				baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_BaseUrl;

				if (baseUrl == null)
					baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
				if (!baseUrl.endsWith("/"))
					baseUrl += "/";

				String query = baseUrl + "XML_STOPFINDER_REQUEST?";
				query += "language=" + I18n.usedLanguage;
				query += "&";
				// The parent's value feeds both nameHierarchy_sf and nameInfo_sf, UTF-8 encoded. A
				// null value makes encode throw, which is caught below.
				query += "nameHierarchy_sf=" + URLEncoder.encode(poiHierarchy.getValue(), "UTF-8");
				query += "&";
				query += "nameInfo_sf=" + URLEncoder.encode(poiHierarchy.getValue(), "UTF-8");
				query += "&";
				query += "type_sf=" + "poi";
				query += "&";
				query += "placeInfo_sf=" + "-1:-1";

				HttpGet get = new HttpGet(query);
				get.addHeader("Accept", "application/xml");

				HttpResponse response = client.execute(get);
				if (HttpStatus.SC_OK == response.getStatusLine()
						.getStatusCode()) {
					// ISO-8859-1 is used only when the response declares no charset.
					String data = EntityUtils.toString(response.getEntity(),
							HTTP.ISO_8859_1);
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					disableExternalEntities(dbf);
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(data));
					Document doc = db.parse(is);
					doc.getDocumentElement().normalize();
					// Entries come from the children of the last child of the first sf. For
					// example, with three children, item(2) is used. If sf has no children,
					// item(-1) is null and the resulting exception clears the sub list.
					int count = doc.getElementsByTagName("sf").item(0)
							.getChildNodes().getLength();
					nodelist = doc.getElementsByTagName("sf").item(0)
							.getChildNodes().item(count - 1).getChildNodes();
					for (int i = 0; i < nodelist.getLength(); i++) {
						Node node = nodelist.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							// This local shadows the field, hence the qualified outer reference
							// when adding.
							PoiHierarchy poiHierarchy = new PoiHierarchy();
							poiHierarchy.setName(getNode("n", elem));
							// A hierarchy value "12" is stored as "poiHierarchy:12".
							poiHierarchy.setHierarchy("poiHierarchy:"+getNode("hierarchy", elem));
							POIHierarchyRequest.this.poiHierarchy
									.getSubHierarchies().add(poiHierarchy);
						}
					}

				} else {
					// The sub list stays empty, since it was cleared before the request.
					setReturnCode(response.getStatusLine().getStatusCode());

				}
			} catch (DOMException e) {
				// Entries added before a DOMException are kept.
				e.printStackTrace();
			} catch (Exception e) {
				// Any failure other than a DOMException empties the sub hierarchies; the
				// top-level list is left as loaded.
				poiHierarchy.getSubHierarchies().clear();
				e.printStackTrace();
			} finally {
				// A fresh client is created per task, and this releases its connections on every
				// path.
				client.getConnectionManager().shutdown();
			}
			// Returns the top-level list, so success is judged by it. A sub request reports
			// onResponseReceived only when poiHierarchies already holds entries.
			return poiHierarchies;
		}

		@Override
		protected void onPostExecute(ArrayList<PoiHierarchy> result) {

			if (result.size() > 0) {
				listener.onResponseReceived(POIHierarchyRequest.this);
			} else {
				listener.onAborted(POIHierarchyRequest.this);
			}
		}

	}

	private class DownloadAllHierarchiesXML extends
			AsyncTask<Void, Void, ArrayList<PoiHierarchy>> {

		@Override
		protected ArrayList<PoiHierarchy> doInBackground(Void... params) {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				// The URL comes from the app-wide config rather than the active profile.
				HttpGet get = new HttpGet(
						AppConfig.getInstance().POIHierarchyRequest_URL);
				get.addHeader("Content-Type", "text/plain;charset=utf-8");
				MDVLogger.d("POI",
						AppConfig.getInstance().POIHierarchyRequest_URL);
				HttpResponse response = client.execute(get);
				if (HttpStatus.SC_OK == response.getStatusLine()
						.getStatusCode()) {
					String data = EntityUtils.toString(response.getEntity(),
							HTTP.ISO_8859_1);
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					disableExternalEntities(dbf);
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(data));
					Document doc = db.parse(is);
					doc.getDocumentElement().normalize();
					// If no itdPoiHierarchyRoot element exists, item(0) is null and the generic
					// catch clears the whole list.
					nodelist = doc.getElementsByTagName("itdPoiHierarchyRoot")
							.item(0).getChildNodes();
					for (int i = 0; i < nodelist.getLength(); i++) {
						Node node = nodelist.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							PoiHierarchy poiHierarchy = new PoiHierarchy();
							// Missing attributes come back from getAttribute as empty strings.
							poiHierarchy.setPoiID(elem.getAttribute("poiID"));
							poiHierarchy.setHierarchy(elem
									.getAttribute("hierarchy"));
							poiHierarchy.setValue(elem.getAttribute("value"));
							poiHierarchy.setLocality(elem
									.getAttribute("locality"));
							// An element with no child makes item(0) null. The exception then
							// clears every entry, including those loaded by earlier runs.
							poiHierarchy.setName(node.getChildNodes().item(0)
									.getNodeValue());
							poiHierarchies.add(poiHierarchy);
						}
					}

				} else {
					// Records the HTTP status. The list keeps whatever it held before this run.
					setReturnCode(response.getStatusLine().getStatusCode());

				}

			} catch (DOMException e) {
				e.printStackTrace();
			} catch (Exception e) {
				poiHierarchies.clear();
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			return poiHierarchies;
		}

		@Override
		protected void onPostExecute(ArrayList<PoiHierarchy> result) {
			// A non-empty list from an earlier run also counts as success here.
			if (result.size() > 0) {
				listener.onResponseReceived(POIHierarchyRequest.this);
			} else {
				listener.onAborted(POIHierarchyRequest.this);
			}
		}

	}

}
