/*
 * Holds a category with two separate ids, _id and id, set independently. All three fields start as
 * empty strings rather than null.
 */
package com.ixvatro.efa.basic.outdooractive;

public class Category {

	private String _id, id, name;

	public Category() {
		this._id = "";
		this.id = "";
		this.name = "";
	}

	public String getId() {
		return id;
	}

	public void set_Id(String _id) {
		this._id = _id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
