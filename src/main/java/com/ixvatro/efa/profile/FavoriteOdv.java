package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/**
 * A stop, address or POI kept in the profile's favourites or history, with the label the user
 * gave it and whether it is pinned.
 */
public class FavoriteOdv extends Odv {

	private String label;
	private boolean isPinned = false;

	public FavoriteOdv() {
		super();
	}

	/**
	 * A favourite holding the properties of odv; label and pin state are taken over when odv is
	 * a favourite itself.
	 */
	public FavoriteOdv(Odv odv) {
		super();
		this.copyPropertiesOf(odv);
		if (odv instanceof FavoriteOdv) {
			this.label = ((FavoriteOdv) odv).label;
			this.isPinned = ((FavoriteOdv) odv).isPinned;
		}
	}

	public String getLabel() {
		return label;
	}

	public boolean isPinned() {
		return this.isPinned;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPinned(boolean pinned) {
		this.isPinned = pinned;
	}
}
