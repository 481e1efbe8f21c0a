/*
 * Serializable value object for one CMS article or banner, filled by PointsCMSRequest and
 * BannerRequest and read through getters.
 */
package com.ixvatro.stuttgartjourneyplanner.http;

import java.io.Serializable;

public class SJPNewsEntry implements Serializable {
	private String id;
	
	/**
	 * Validity bounds in milliseconds since the epoch, as produced by Date.getTime(); 0 when never
	 * set.
	 */
	private long start;
	private long end;
	
	/**
	 * Creation and modification dates as epoch milliseconds; 0 when never set or unparsable.
	 */
	private long created;
	private long modified;
	
	private String title;
	private String subtitle;
	/**
	 * These stay null until set; among them BannerRequest sets only the image URL and the external
	 * link.
	 */
	private String content;
	private String teaserText;
	private String externalLink;
	private String imageUrl;
	private String teaserImageUrl;
	
	/**
	 * -1 means no cache value came from the response.
	 */
	private int cache = -1;
	
	public int getCache() {
		return cache;
	}
	public String getContent() {
		return content;
	}

	
	public long getCreated() {
		return created;
	}
	
	public long getEnd() {
		return end;
	}
	public String getExternalLink() {
		return externalLink;
	}
	public String getId() {
		return id;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	
	public long getModified() {
		return modified;
	}

	public long getStart() {
		return start;
	}

	public String getSubtitle() {
		return subtitle;
	}
	public String getTeaserText() {
		return teaserText;
	}
	public String getTitle() {
		return title;
	}
	public void setCache(int cache) {
		this.cache = cache;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setCreated(long created) {
		this.created = created;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	public void setExternalLink(String externalLink) {
		this.externalLink = externalLink;
	}

	public void setId(String id) {
		this.id = id;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public void setModified(long modified) {
		this.modified = modified;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public void setTeaserText(String teaserText) {
		this.teaserText = teaserText;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTeaserImageUrl() {
		return teaserImageUrl;
	}
	
	public void setTeaserImageUrl(String teaserImageUrl) {
		this.teaserImageUrl = teaserImageUrl;
	}


	@Override
	public String toString() {
		// Debug text covering the id, cache, image URL, external link and the raw start and end
		// milliseconds, mostly one per line.
		return "\n id: " + id + "\n cache: " + cache + "\n image url: " + imageUrl + "\n external link: " + externalLink + "\n date start to end: " + start + " to " + end;
	}
}
