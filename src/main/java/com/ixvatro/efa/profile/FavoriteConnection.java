/*
 * Extends Connection with a user-facing label and a pinned flag. Its constructors copy the origin,
 * destination and via points into the inherited state, either from separate values or from an
 * existing connection.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.List;

public class FavoriteConnection extends Connection {

	private String label;
	/**
	 * Starts false and changes only through setPinned.
	 */
	private boolean isPinned = false;

	public FavoriteConnection() {
		super();
	}

	public FavoriteConnection(Odv origin, Odv destination,
			List<ViaPoint> viaPoints, String label) {
		super(origin, destination);
		// A null via list is skipped, leaving the vias as the superclass constructor created them.
		if (viaPoints != null) {
			this.getVias().addAll(viaPoints);
		}
		this.setLabel(label);
	}

	/**
	 * Takes origin, destination and all via points from the given connection; passing null throws
	 * on the first getter call.
	 */
	public FavoriteConnection(Connection connection, String label) {
		super(connection.getOrigin(), connection.getDestination());
		this.getVias().addAll(connection.getVias());
		this.setLabel(label);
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
