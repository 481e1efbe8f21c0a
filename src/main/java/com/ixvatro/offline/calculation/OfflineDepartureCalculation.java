/*
 * Runs a departure search for one stop on its own thread and hands the list, or null on failure,
 * to a KernelCalculationListener. The constructor looks the stop up in the DataManager; if nothing
 * is found, the request is kept and retried in run once the data reports ready. setDepartureTime
 * and setNumberOfResults only take effect if called before run reads them. Times are shifted into
 * local time for the Kernel and shifted back on the results.
 */
package com.ixvatro.offline.calculation;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.kernel.Kernel;
import com.ixvatro.offline.kernel.KernelCalculationListener;

import java.util.ArrayList;
import java.util.Calendar;

public class OfflineDepartureCalculation extends Thread{
	
	private Odv odv;
	private int calculationID;
	private final KernelCalculationListener listener;
	private long departureTime = -1;
	private com.ixvatro.efa.basic.Odv odvWaitingtoBeConverted;
	private int numberOfResults = 10;
	
	public OfflineDepartureCalculation(com.ixvatro.efa.basic.Odv odv, KernelCalculationListener listener) {
		// Only the types "stop" and "any_stop" are accepted, and the ID must parse as an int or
		// Integer.parseInt throws.
		if (odv.getType().equals("stop") || odv.getType().equals("any_stop")){
			MDVLogger.d("OfflineTest", "ID: " + odv.getID() + "Odv: " + odv.toString());
			this.odv = DataManager.getInstance().getStop(Integer.parseInt(odv.getID()));
			if(this.odv == null){
				this.odvWaitingtoBeConverted = odv; 
			}else{
				this.odvWaitingtoBeConverted = null;
				
			}
			this.listener = listener;
		} else {
			throw new IllegalArgumentException("Departures can only be calculated from odvs of type 'stop'");
		}
	}
	
	public long getDepartureTime() {
		return departureTime;
	}

	public int getNumberOfResults() {
		return numberOfResults;
	}

	public void run() {
		// Polls once per second; on interrupt it restores the flag and returns without calling the
		// listener.
		while(!DataManager.getInstance().isReadyForUse()){
			try {
				Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
		}
		if(odvWaitingtoBeConverted != null){
			odv = DataManager.getInstance().getStop(Integer.parseInt(odvWaitingtoBeConverted.getID()));	
			odvWaitingtoBeConverted = null;

		}
		//if odv is null then an error happened
		if (odv == null) {
			// calculationID is still 0 here, because it is only taken from the Kernel further
			// down.
			if (listener != null)
				listener.onCalculationFinished(calculationID, null);		
			return;
		}

		String origin = odv.name + " [stop;" + odv.id + "]";
		StateManager.getInstance().trackEvent("DepartureCalculation", "Origin", origin, 1);
		long departureTimeStamp; 
		// A departureTime of 0 or less means the current time.
		if(departureTime > 0){
			departureTimeStamp = departureTime; 
		}else{
			long t = System.currentTimeMillis();
			departureTimeStamp = t;
		}
		
		
		// The zone offset at the departure instant shifts the search into local wall time. At
		// UTC+1, for example, 12:00 UTC is searched as 13:00, and a result at 13:10 is moved back
		// to 12:10 UTC below. The same offset is applied to every result.
		long offset = Calendar.getInstance().getTimeZone().getOffset(departureTimeStamp);
		long correctedDepartureTime = departureTimeStamp + offset;
		ArrayList departures;
		// The listener is set on the shared Kernel before the calculation ID is taken.
		Kernel.getInstance().setListener(listener);
		calculationID = Kernel.getInstance().getNextCalculationID();
		departures = new ArrayList();
		try {
			departures = Kernel.getInstance().searchDepartures(odv, correctedDepartureTime, numberOfResults);
			
			// Results are changed in place in the list the Kernel returned.
			for(int i = 0; i < departures.size(); i++){
				((FirstDepartures.Departure)departures.get(i)).departureTime =  ((FirstDepartures.Departure)departures.get(i)).departureTime - offset;
			}
			if (listener != null) {
				listener.onCalculationFinished(calculationID, departures);
			}
		} catch (MobileOfflineJPException e) {
			// On a kernel failure, the listener gets null along with the ID already taken.
			MDVLogger.e("OfflineJP", e.getMessage(), e);
			if (listener != null) {
				listener.onCalculationFinished(calculationID, null);
			}
		}	
			
		
	}
	
	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	public void setNumberOfResults(int numberOfResults) {
		this.numberOfResults = numberOfResults;
	}

	

}
