/*
 * Holds a region's _id, id and title, which the constructor sets to empty strings rather than
 * null.
 */
package com.ixvatro.efa.basic.outdooractive;

public class Region {

	private String _id, id, title;

	public Region() {
		this._id = "";
		this.id = "";
		this.title = "";
	}

	public String get_Id() {
		return _id;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void set_Id(String _id) {
		this._id = _id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
