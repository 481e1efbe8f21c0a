/*
 * Downloads the news article feed from the configured CMS URL as XML on a background thread and
 * turns each article element into an SJPNewsEntry. start() launches DownloadXML, whose
 * doInBackground fetches and parses the feed, filling dates, texts and image URLs through getNode
 * and setImagesForEntry. onPostExecute hands a non-empty list to the listener's success callback
 * or reports an error. BannerRequest extends this class and reuses the listener field.
 */
package com.ixvatro.stuttgartjourneyplanner.http;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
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

public class PointsCMSRequest {
	/**
	 * Gives the trimmed text of the first text or CDATA child, or an empty string for a null node,
	 * no such child, or a DOMException.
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

	/**
	 * Reads the article's first images element. Inside it, the first teaserimage and the first
	 * image each set their URL from their first child, falling back to an empty string when that
	 * child is missing. An absent tag leaves its URL untouched.
	 */
	private static void setImagesForEntry(SJPNewsEntry newsEntry, Element eElement) {
		Element images = (Element) eElement.getElementsByTagName("images").item(0);
		if (images != null) {
			// teaser image is optional
			if (images.getElementsByTagName("teaserimage") != null
					&& images.getElementsByTagName("teaserimage").getLength() > 0) {
				Node teaserImage = images.getElementsByTagName("teaserimage").item(0)
						.getChildNodes().item(0);

				// CDATA and text nodes are both CharacterData, so this branch gives their text;
				// other child kinds fall back to their node value.
				if (teaserImage instanceof org.w3c.dom.CharacterData) {
					newsEntry.setTeaserImageUrl(((org.w3c.dom.CharacterData) teaserImage)
							.getTextContent());
				} else if (teaserImage != null) {
					newsEntry.setTeaserImageUrl(teaserImage.getNodeValue());
				} else {
					newsEntry.setTeaserImageUrl("");
				}
			}

			if (images.getElementsByTagName("image") != null
					&& images.getElementsByTagName("image").getLength() > 0) {
				Node image = images.getElementsByTagName("image").item(0).getChildNodes().item(0);

				if (image instanceof org.w3c.dom.CharacterData) {
					newsEntry.setImageUrl(((org.w3c.dom.CharacterData) image).getTextContent());
				} else if (image != null) {
					newsEntry.setImageUrl(image.getNodeValue());
				} else {
					newsEntry.setImageUrl("");
				}
			}
		}
	}
	
	/**
	 * Returns the text of the first child of the first matching descendant, or an empty string
	 * when no such child exists.
	 */
	private static String getNode(String tag, Element eElement) {
		
		Node node = null;
		if("content".equalsIgnoreCase(tag)) {
			// Content takes the second child node rather than the first. A missing content element
			// throws here, and the outer catch then drops every article.
			node = eElement.getElementsByTagName(tag).item(0).getChildNodes().item(1);
		}
		else if("images".equalsIgnoreCase(tag)) {
			Element images = (Element) eElement.getElementsByTagName(tag).item(0);
			if(images == null)
				return "";
			node = images.getElementsByTagName("image").item(0).getChildNodes().item(0);
				
		} else if (eElement.getElementsByTagName(tag) != null
				&& eElement.getElementsByTagName(tag).getLength() > 0) {
			node = eElement.getElementsByTagName(tag).item(0).getChildNodes().item(0);
		}
		
		if (node instanceof org.w3c.dom.CharacterData) {
			return ((org.w3c.dom.CharacterData) node).getTextContent();
		} else if (node != null) {
			return node.getNodeValue();
		} else {
			return "";
		}
	}
	
	public interface PointsCMSRequestListener {

		public void onSuccessFromPointsCMS(PointsCMSRequest pointsCMSRequest,
				ArrayList<SJPNewsEntry> result);

		public void onErrorFromPointsCMS(PointsCMSRequest pointsCMSRequest);
	}

	NodeList nodelist;
	protected PointsCMSRequestListener listener;
	private final RequestQueue queue;

	public PointsCMSRequest(Context context, PointsCMSRequestListener listener) {

		queue = Volley.newRequestQueue(context);
		queue.stop();
		this.listener = listener;
	}

	public void start() {
		new DownloadXML().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class DownloadXML extends AsyncTask<Void, Void, ArrayList<SJPNewsEntry>> {
		@Override
		protected ArrayList<SJPNewsEntry> doInBackground(Void... params) {
			ArrayList<SJPNewsEntry> newsEntries = new ArrayList<SJPNewsEntry>();

			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(AppConfig.getInstance().PointsCMSRequest_BaseUrl);
				httpGet.addHeader("Content-Type", "text/xml;charset=utf-8");

				HttpResponse response = httpClient.execute(httpGet);
				if (200 == response.getStatusLine().getStatusCode()) {
					String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(strResponse));
					final Document doc = db.parse(is);
					doc.getDocumentElement().normalize();
					nodelist = doc.getElementsByTagName("article");
					// Every article element in the document, at any depth, becomes one entry, in
					// document order.
					for (int i = 0; i < nodelist.getLength(); i++) {
						Node currentNode = nodelist.item(i);
						if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
							Element articleElement = (Element) currentNode;
							SJPNewsEntry newsEntry = new SJPNewsEntry();
							newsEntry.setId(articleElement.getAttribute("id"));

							// Each article must contain a time element; without one, the attribute
							// read throws and the whole list is discarded.
							Element timeElement = (Element) articleElement.getElementsByTagName("time").item(0);
							String start = timeElement.getAttribute("start");
							String end = timeElement.getAttribute("end");
							// Validity uses month.day.year hours:minutes:seconds. An empty
							// attribute leaves that bound at 0, and a parse failure of start also
							// skips end.
							SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy HH:mm:ss");
							try {
								if (!start.isEmpty())
									newsEntry.setStart(sdf.parse(start).getTime());
								if (!end.isEmpty())
									newsEntry.setEnd(sdf.parse(end).getTime());

							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Created and modified are plain year-month-day dates, read as
							// midnight in the default time zone; a bad created value also skips
							// modified.
							SimpleDateFormat currentDateSdf = new SimpleDateFormat("yyyy-MM-dd");
							String created = getNode("created", articleElement);
							String modified = getNode("modified", articleElement);
							
							try {
								newsEntry.setCreated(currentDateSdf.parse(created).getTime());
								newsEntry.setModified(currentDateSdf.parse(modified).getTime());
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							newsEntry.setTitle(getNode("title", articleElement));
							newsEntry.setSubtitle(getNode("subtitle", articleElement));
							newsEntry.setTeaserText(getNode("teaser", articleElement));
							newsEntry.setContent(getNode("content", articleElement));
							setImagesForEntry(newsEntry, articleElement);
							
							newsEntries.add(newsEntry);
						}
					}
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
			// Called on the main thread. An empty list, including after a non-200 response or for
			// a feed with no articles, is reported as an error.
			if (result.size() > 0) {
				listener.onSuccessFromPointsCMS(PointsCMSRequest.this, result);
			} else {
				listener.onErrorFromPointsCMS(PointsCMSRequest.this);
			}
		}
	}

}
