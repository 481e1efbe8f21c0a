package com.ixvatro.efa.http.poiHierarchy;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * One node of the server's POI category tree: its name, hierarchy key, value, locality and POI
 * id, its sub categories, whether the user shows it on the map, and the POIs found for it.
 * PoiManager stores the main node as JSON.
 */
public class PoiHierarchy {

	private String name = "";
	private String hierarchy = "";
	private String value = "";
	private String locality = "";
	private String poiID = "";
	private boolean enabled = true;
	private ArrayList<PoiHierarchy> subHierarchies = new ArrayList<PoiHierarchy>();
	/** Search results only; not stored with the selections. */
	private transient ArrayList<Odv> odvs = new ArrayList<Odv>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setPoiID(String poiID) {
		this.poiID = poiID;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ArrayList<PoiHierarchy> getSubHierarchies() {
		return subHierarchies;
	}

	public ArrayList<Odv> getOdvs() {
		return odvs;
	}

	public void setOdvs(ArrayList<Odv> odvs) {
		this.odvs = odvs;
	}
}
