/*
 * Mutable, serializable record of one vehicle's live state: line and direction text, current and
 * next stop with their area and platform strings, previous and current location, at-stop and
 * realtime flags, delay, mot, trip code and product identifier. Each field has a plain getter and
 * setter with no checks. No constructor sets anything, so strings and Odv references start null,
 * booleans false, and delay and mot 0.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class's members, and changing
 * them makes earlier serialized forms unreadable. Serialization also writes the Odv fields, so it
 * succeeds only when each held Odv is serializable or null.
 */
public class Veloc implements Serializable {
		private String id;
		private String directionText;
		private String lineText;
		private String nextStopArea;
		private String currentStopArea;
		private String nextStopPlatform;
		private String currentStopPlatform;
		/**
		 * Setters store and getters return the same Odv reference, so a change made to the object
		 * elsewhere is seen here too.
		 */
		private Odv nextStop;
		private Odv currentStop;
		private Odv previousLocation;
		private Odv currentLocation;
		/**
		 * The accessors are named isAtStop/setAtStop and isRealtimeAvailable/setRealtimeAvailable,
		 * the bean pairing for boolean fields.
		 */
		private boolean isAtStop, isRealtimeAvailable;
		private String tripCode;
		private String productIdentifier;
		/**
		 * Starts at 0, so an unset delay cannot be told apart from a delay of zero.
		 */
		private int delay;
		private int mot;
		
		public Odv getCurrentLocation() {
			return currentLocation;
		}

		public Odv getCurrentStop() {
			return currentStop;
		}

		public String getCurrentStopArea() {
			return currentStopArea;
		}

		public String getCurrentStopPlatform() {
			return currentStopPlatform;
		}
		
		public int getDelay() {
			return delay;
		}
		
		public String getDirectionText() {
			return directionText;
		}

		public String getId() {
			return id;
		}
		public String getLineText() {
			return lineText;
		}

        public int getMot() {
        return mot;
    }

		public Odv getNextStop() {
			return nextStop;
		}

		public String getNextStopArea() {
			return nextStopArea;
		}

		public String getNextStopPlatform() {
			return nextStopPlatform;
		}

		public Odv getPreviousLocation() {
			return previousLocation;
		}

		public boolean isAtStop() {
			return isAtStop;
		}

		public boolean isRealtimeAvailable() {
			return isRealtimeAvailable;
		}

		public void setAtStop(boolean isAtStop) {
			this.isAtStop = isAtStop;
		}

		public void setCurrentLocation(Odv currentLocation) {
			this.currentLocation = currentLocation;
		}
		
		public void setCurrentStop(Odv currentStop) {
			this.currentStop = currentStop;
		}

		public void setCurrentStopArea(String currentStopArea) {
			this.currentStopArea = currentStopArea;
		}

		public void setCurrentStopPlatform(String currentStopPlatform) {
			this.currentStopPlatform = currentStopPlatform;
		}

		public void setDelay(int delay) {
			this.delay = delay;
		}

		public void setDirectionText(String directionText) {
			this.directionText = directionText;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public void setLineText(String lineText) {
			this.lineText = lineText;
		}

        public void setMot(int mot) {
        this.mot = mot;
    }

		public void setNextStop(Odv nextStop) {
			this.nextStop = nextStop;
		}
		public void setNextStopArea(String nextStopArea) {
			this.nextStopArea = nextStopArea;
		}

		public void setNextStopPlatform(String nextStopPlatform) {
			this.nextStopPlatform = nextStopPlatform;
		}

		public void setPreviousLocation(Odv previousLocation) {
			this.previousLocation = previousLocation;
		}

		public void setRealtimeAvailable(boolean isRealtimeAvailable) {
			this.isRealtimeAvailable = isRealtimeAvailable;
		}

	public String getTripCode() {
		return tripCode;
	}

	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}
}
