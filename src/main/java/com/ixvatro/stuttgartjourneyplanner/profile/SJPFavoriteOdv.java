/*
 * A favourite location that also carries a map of lines to on/off flags and an arrival flag. Both
 * are kept in a separate serializable holder, which the file helper stores in its own file.
 */
package com.ixvatro.stuttgartjourneyplanner.profile;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

import java.io.Serializable;
import java.util.HashMap;

public class SJPFavoriteOdv extends FavoriteOdv {
	public SJPFavoriteOdvAdditionalInformation additionalInformation;
	
	public SJPFavoriteOdv() {
		super();
		this.additionalInformation = new SJPFavoriteOdvAdditionalInformation();
	}
	
	public SJPFavoriteOdv(Odv odv, HashMap<Line, Boolean> lines, boolean isArrival) {
		super(odv);
		
		this.additionalInformation = new SJPFavoriteOdvAdditionalInformation();
		this.additionalInformation.lines = lines;
		this.additionalInformation.isArrival = isArrival;
	}
	
	/**
	 * A non-static inner class, so each holder belongs to its enclosing favourite. lines stays
	 * null when the no-argument constructor is used.
	 */
	public class SJPFavoriteOdvAdditionalInformation implements Serializable {
		public HashMap<Line, Boolean> lines;
		public boolean isArrival = false;
	}
}
