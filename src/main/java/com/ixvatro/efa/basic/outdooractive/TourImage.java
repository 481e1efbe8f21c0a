/*
 * Holds one tour image's id, author, title, license and source name. The constructor sets every
 * field to an empty string, and each field changes only through its own setter.
 */
package com.ixvatro.efa.basic.outdooractive;

public class TourImage {

	private String imageId, author, title, license, sourceName;

	public TourImage() {
		this.imageId = "";
		this.author = "";
		this.title = "";
		this.license = "";
		this.sourceName = "";
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
}
