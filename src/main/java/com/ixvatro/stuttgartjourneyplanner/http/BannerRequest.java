/*
 * Fetches one banner from an XML endpoint on a background thread and passes it to the
 * PointsCMSRequestListener inherited from PointsCMSRequest. The BannerRequestType given to the
 * constructor picks the URL. start() runs a DownloadXML task, which downloads and parses the
 * document into at most one SJPNewsEntry. Its onPostExecute then reports success for a non-empty
 * list and an error otherwise. Only the first article, time, image, cache and url elements in the
 * whole document are read.
 */
package com.ixvatro.stuttgartjourneyplanner.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvatro.common.util.AppConfig;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BannerRequest extends PointsCMSRequest {

	/**
	 * Returns the trimmed value of the first text or CDATA child, skipping other child kinds; a
	 * null node, a node with no such child, or a DOMException all yield an empty string.
	 */
	public static String getElementValue(Node elem) {
		Node child;
		try {
			if (elem != null) {
				if (elem.hasChildNodes()) {
					for (child = elem.getFirstChild(); child != null; child = child
							.getNextSibling()) {
						if (child.getNodeType() == Node.CDATA_SECTION_NODE
								|| child.getNodeType() == Node.TEXT_NODE) {
							return child.getNodeValue().trim();
						}
					}
				}
			}
		} catch (DOMException ex) {
		}
		return "";
	}

	NodeList nodelist;
	BannerRequestType type;

	public BannerRequestType getType() {
		return type;
	}

	public BannerRequest(Context context, BannerRequestType type,
			PointsCMSRequestListener listener) {
		super(context, listener);
		this.type = type;
	}
	
	@Override
	public void start() {
		// Runs on the shared thread pool executor, so this download does not queue behind other
		// AsyncTasks.
		new DownloadXML().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	private class DownloadXML extends AsyncTask<Void, Void, ArrayList<SJPNewsEntry>> {
		@Override
		protected ArrayList<SJPNewsEntry> doInBackground(Void... params) {
			ArrayList<SJPNewsEntry> newsEntries = new ArrayList<SJPNewsEntry>();

			try {
				// MOTD uses the banner base URL; APPCHANGE, the only other value, uses the
				// app-change URL.
				String requestUrl = (type == BannerRequestType.MOTD ? AppConfig.getInstance().BannerRequest_BaseUrl
						: AppConfig.getInstance().AppChangeBannerRequest_BaseUrl);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(requestUrl);
				httpGet.addHeader("Content-Type", "text/xml;charset=utf-8");

				HttpResponse response = httpClient.execute(httpGet);
				// Any status other than 200 leaves the list empty, which onPostExecute reports as
				// an error.
				if (200 == response.getStatusLine().getStatusCode()) {
					Log.i("BANNER REQUEST", "Request for " + type.toString());
					String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(strResponse));
					final Document doc = db.parse(is);
					doc.getDocumentElement().normalize();
					nodelist = doc.getElementsByTagName("banner");
					
						SJPNewsEntry newsEntry = new SJPNewsEntry();
						Node currentNode = doc.getElementsByTagName("article").item(0);

						
						if (currentNode == null) {
							// Since we return always an array with one entry, clear the list when no article is present to show no banner
							newsEntries.clear();
							return newsEntries;
						} else {
							Element articleElement = (Element) currentNode;
							newsEntry.setId(articleElement.getAttribute("id"));

							try {
								// Time is optional: a missing time element, or an attribute not in
								// day.month.year hours:minutes:seconds form, is logged and leaves
								// start and end at their defaults.
								Element timeElement = (Element) doc.getElementsByTagName("time").item(0);
								String start = timeElement.getAttribute("start");
								String end = timeElement.getAttribute("end");
								SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

								newsEntry.setStart(sdf.parse(start).getTime());
								newsEntry.setEnd(sdf.parse(end).getTime());
							} catch (Exception e) {
								Log.i("BANNER REQUEST", "No validity date set");
							}

							
							NodeList imageNodeList = doc.getElementsByTagName("image");
							Node imageTag = imageNodeList.item(0);
							// The image element is required: when it is absent, imageTag is null,
							// and the exception lands in the outer catch, which clears the list.
							// An empty image element just leaves the URL unset.
							Node child = imageTag.getChildNodes().item(0);
							if (child != null) {
								newsEntry.setImageUrl(child.getNodeValue());
							}
							
							
							try {
								// Cache text such as "60" becomes 60; a missing element or
								// non-numeric text keeps the entry's default of -1.
								String cache = doc.getElementsByTagName("cache").item(0).getChildNodes().item(0).getNodeValue();
								int numCache = Integer.parseInt(cache);
								newsEntry.setCache(numCache);
							} catch (Exception e) {
								Log.i("BANNER REQUEST", "No cache set");
							}
							

							try {
								Node urlChild = doc.getElementsByTagName("url").item(0).getChildNodes().item(0);
								if (urlChild != null) {
									newsEntry.setExternalLink(urlChild.getNodeValue());
								}
							} catch (Exception e) {
								Log.i("BANNER REQUEST", "Failed to read url tag");
							}
						}
						
						
						Log.i("BANNER REQUEST", "News Enty: " + newsEntry.toString());
						newsEntries.add(newsEntry);
						
				}			
			} catch (DOMException e) {
				e.printStackTrace();
			} catch (Exception e) {
				newsEntries.clear();
				e.printStackTrace();
			}
			return newsEntries;
		}

		@Override
		protected void onPostExecute(final ArrayList<SJPNewsEntry> result) {
			// Runs on the main thread; one entry means success, an empty list means error.
			if (result.size() > 0) {
				listener.onSuccessFromPointsCMS(BannerRequest.this, result);
			} else {
				listener.onErrorFromPointsCMS(BannerRequest.this);
			}
		}
	}

}
