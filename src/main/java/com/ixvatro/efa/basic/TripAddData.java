/*
 * Groups extra figures for a trip: lists of CO2 estimates, car cost figures and energy consumption
 * profiles, plus one parking record that may be null. The lists are final, start empty and are
 * filled by callers through the getters, which return the live lists. copy() copies every list
 * element and, when present, the parking record, so the copy's containers and elements are
 * separate objects from the source's.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;

public class TripAddData {
	private final ArrayList<TripAddCO2Data> co2Data;
	private final ArrayList<TripAddDataCarCosts> carCosts;
	private TripAddParkingData parkingData;
	private final ArrayList<TripAddDataEnergyConsumption> energyConsumption;
	
	
	public TripAddData() {
		this.co2Data = new ArrayList<TripAddCO2Data>();
		this.carCosts = new ArrayList<TripAddDataCarCosts>();
		this.energyConsumption = new ArrayList<TripAddDataEnergyConsumption>();
	}

	/*
	 * Copy constructor
	 */
	private TripAddData(TripAddData copySource) {
		// Runs the public constructor first so the three lists exist before elements are added to
		// them.
		this();
		for (TripAddDataCarCosts carCost : copySource.getCarCosts()) {
			this.getCarCosts().add(carCost.copy());
		}
		for (TripAddCO2Data co2Data : copySource.getCo2Data()) {
			this.getCo2Data().add(co2Data.copy());
		}
		for (TripAddDataEnergyConsumption energyConsumption : copySource.getEnergyConsumption()) {
			this.getEnergyConsumption().add(energyConsumption.copy());
		}
		// A null parking record stays null in the copy.
		if (copySource.getParkingData() != null) {
			this.setParkingData(copySource.getParkingData().copy());
		}
	}

	public ArrayList<TripAddDataCarCosts> getCarCosts() {
		return this.carCosts;
	}
	public ArrayList<TripAddCO2Data> getCo2Data() {
		return this.co2Data;
	}

	public ArrayList<TripAddDataEnergyConsumption> getEnergyConsumption() {
		return this.energyConsumption;
	}

	public TripAddParkingData getParkingData() {
		return this.parkingData;
	}

	public void setParkingData(TripAddParkingData parkingData) {
		this.parkingData = parkingData;
	}

	public TripAddData copy() {
		return new TripAddData(this);
	}

	/**
	 * Non-static inner class, as are the other nested classes here: creating one needs an
	 * enclosing TripAddData, e.g. data.new TripAddDataCarCosts(). The object made by copy() has
	 * the source element's enclosing instance, not the TripAddData that receives it.
	 */
	public class TripAddDataCarCosts {
		public String name;
		public double deprecationCosts;
		public double totalCosts;

		public TripAddDataCarCosts() {
		}

		/*
		 * Copy constructor
		 */
		private TripAddDataCarCosts(TripAddDataCarCosts copySource) {
			this.name = copySource.name;
			this.deprecationCosts = copySource.deprecationCosts;
			this.totalCosts = copySource.totalCosts;
		}

		public TripAddDataCarCosts copy() {
			return new TripAddDataCarCosts(this);
		}
	}	
	
	public class TripAddCO2Data {
		public String name;
		public double emissionLowerBoundary;
		public double emmissionUpperBoundary;

		public TripAddCO2Data() {
		}
	
		/*
		 * Copy constructor
		 */
		private TripAddCO2Data(TripAddCO2Data copySource) {
			this.name = copySource.name;
			this.emissionLowerBoundary = copySource.emissionLowerBoundary;
			this.emmissionUpperBoundary = copySource.emmissionUpperBoundary;
		}

		public TripAddCO2Data copy() {
			return new TripAddCO2Data(this);
		}
	}	
	

	
	public class TripAddDataEnergyConsumption {
		public String profileName;
		public double caloriesByWalking;
		public double caloriesByBike;
	
		public TripAddDataEnergyConsumption() {
		}
	
		/*
		 * Copy constructor
		 */
		private TripAddDataEnergyConsumption(
				TripAddDataEnergyConsumption copySource) {
			this.profileName = copySource.profileName;
			this.caloriesByWalking = copySource.caloriesByWalking;
			this.caloriesByBike = copySource.caloriesByBike;
		}

		public TripAddDataEnergyConsumption copy() {
			return new TripAddDataEnergyConsumption(this);
		}

	}

	public class TripAddParkingData {
		/**
		 * Each of the three times starts at -1 until a caller assigns it; copies carry the values
		 * over unchanged.
		 */
		public int walkTimeToCar = -1;
		public int timeToFindCar = -1;
		public int walkTimeToDestination = -1;
	
		public TripAddParkingData() {
		}
		
		/*
		 * Copy constructor
		 */
		private TripAddParkingData(TripAddParkingData copySource) {
			this.walkTimeToCar = copySource.walkTimeToCar;
			this.timeToFindCar = copySource.timeToFindCar;
			this.walkTimeToDestination = copySource.walkTimeToDestination;
		}

		public TripAddParkingData copy() {
			return new TripAddParkingData(this);
		}
	}
}
