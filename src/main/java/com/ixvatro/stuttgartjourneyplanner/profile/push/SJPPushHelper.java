/*
 * Works out which line and stop combinations to subscribe to for push, and with which filters.
 * determineJourneysToSubscribe builds keys of the form net:branch+id:direction:stopId. It collects
 * filters per key, first from the current job and then from push-active available jobs, skipping
 * journeys whose filter threshold is -1. mergeJourneySubscriptions then groups keys whose filter
 * lists are equal, so each group maps to one filter list.
 */
package com.ixvatro.stuttgartjourneyplanner.profile.push;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney.TripMonitoringJourneyFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SJPPushHelper {
  
  /**
   * With a current job, available jobs only add filters to keys that the current job produced.
   * With a null current job, every push-active job contributes all its keys. availableJobs must
   * not be null.
   */
  public static HashMap<ArrayList<String>, ArrayList<TripMonitoringJourneyFilter>> determineJourneysToSubscribe(TripMonitoringJob currentJob, ArrayList<TripMonitoringJob> availableJobs) {
    HashMap<String, ArrayList<TripMonitoringJourneyFilter>> changesLineStops = new HashMap<>();
  
    if(currentJob != null && currentJob.getJourneys() != null) {
      for (TripMonitoringJourney journey : currentJob.getJourneys()) {
      
        if(journey.getFilter().getThreshold() == -1)
          continue;
      
        // Branch and id are joined without a separator. For example net "n", branch "b", id "1"
        // and direction "H" give "n:b1:H", and stop "5" then makes "n:b1:H:5".
        String lineStatementID = journey.getLine().getNet() + ":" + journey.getLine().getBranch() + journey.getLine().getId() + ":" + journey.getLine().getDirection();
      
        // Every stop is cast to Odv, so any other element type throws ClassCastException.
        for(Object stop : journey.getStops()) {
          String lineStopStatementID = lineStatementID + ":" + ((Odv) stop).getID();
        
          if(!changesLineStops.containsKey(lineStopStatementID))
            changesLineStops.put(lineStopStatementID, new ArrayList<TripMonitoringJourneyFilter>());
        
          // Filters are appended in journey order, so one key can collect several filters,
          // including equal ones from different jobs.
          changesLineStops.get(lineStopStatementID).add(journey.getFilter());
        }
      }
    }

  
    for (TripMonitoringJob job : availableJobs) {
      if(!job.isPushActive())
        continue;
    
      for (TripMonitoringJourney journey : job.getJourneys()) {
        if(journey.getFilter().getThreshold() == -1)
          continue;
      
        String lineStatementID = journey.getLine().getNet() + ":" + journey.getLine().getBranch() + journey.getLine().getId() + ":" + journey.getLine().getDirection();
      
        for(Object stop : journey.getStops()) {
          String lineStopStatementID = lineStatementID + ":" + ((Odv) stop).getID();
        
          // Creating keys here happens only when there is no current job. Otherwise the
          // containsKey check below limits these jobs to keys the current job already produced.
          if(currentJob == null && !changesLineStops.containsKey(lineStopStatementID))
            changesLineStops.put(lineStopStatementID, new ArrayList<TripMonitoringJourneyFilter>());
        
          if(changesLineStops.containsKey(lineStopStatementID))
            changesLineStops.get(lineStopStatementID).add(journey.getFilter());
        }
      }
    }
    
    return mergeJourneySubscriptions(changesLineStops);
  }
  
  /**
   * Each key joins the first group whose filter list equals its own and otherwise starts a new
   * group. ArrayList.equals compares size and elements in order, so lists holding the same filters
   * in a different order stay separate. Grouping order follows HashMap iteration order.
   */
  public static HashMap<ArrayList<String>, ArrayList<TripMonitoringJourneyFilter>> mergeJourneySubscriptions(HashMap<String, ArrayList<TripMonitoringJourneyFilter>> lineStopFilters) {
    HashMap<ArrayList<String>, ArrayList<TripMonitoringJourneyFilter>> optimizedLineStopFilters = new HashMap<>();
    
    for(String lineStopID : lineStopFilters.keySet()) {
      if(optimizedLineStopFilters.isEmpty()) {
        ArrayList<String> mergedStops = new ArrayList<>();
        mergedStops.add(lineStopID);
        optimizedLineStopFilters.put(mergedStops, lineStopFilters.get(lineStopID));
        continue;
      }
      
      Iterator<ArrayList<String>> applicableStopFilterIterator = optimizedLineStopFilters.keySet().iterator();
      boolean merged = false;
      while (applicableStopFilterIterator.hasNext()) {
        ArrayList<String> stopIDs = applicableStopFilterIterator.next();
        ArrayList<TripMonitoringJourneyFilter> applicableFilters = optimizedLineStopFilters.get(stopIDs);
        if(lineStopFilters.get(lineStopID).equals(optimizedLineStopFilters.get(stopIDs))) {
          if(!stopIDs.contains(lineStopID)) {
            // the list is the map key, so it is re-inserted after being changed
            applicableStopFilterIterator.remove();
            stopIDs.add(lineStopID);
            optimizedLineStopFilters.put(stopIDs, applicableFilters);
          }
          merged = true;
          break;
        }
      }
      
      if(!merged) {
        ArrayList<String> mergedStops = new ArrayList<>();
        mergedStops.add(lineStopID);
        optimizedLineStopFilters.put(mergedStops, lineStopFilters.get(lineStopID));
      }
    }
    
    return optimizedLineStopFilters;
  }
  
  
}
