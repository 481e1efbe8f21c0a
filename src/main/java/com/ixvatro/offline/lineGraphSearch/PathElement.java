package com.ixvatro.offline.lineGraphSearch;

import com.ixvatro.offline.data.Line;

import java.util.ArrayList;

/**
 * One leg of a path. A path is a chain walked backwards from its last element through predecessor.
 */
public class PathElement {
    public short lineID;
    public ArrayList interchangeStops;	// The stop IDs where the line of the next element is reached.
    public byte interchangeTime;				// The minimum time the person waits at the changing stop.
    public PathElement predecessor;			// THe previous part of the path

    // Counts the created instances:
    public static int InstanceCount = 0;

    /**
     * Every constructor increments the static InstanceCount; nothing shown here decrements it.
     */
    public PathElement() {
        interchangeStops = new ArrayList();
        interchangeTime = 0;
        lineID = -1;
        InstanceCount++;
        predecessor = null;
    }

    public PathElement(short lineId, int stopID) {
        interchangeStops = new ArrayList();
        interchangeTime = 0;
        InstanceCount++;
        lineID = lineId;
        interchangeStops.add(new Integer(stopID));
        predecessor = null;
    }

    public PathElement(short lineId, ArrayList interchangeStopIds) {
        interchangeStops = new ArrayList();
        interchangeTime = 0;
        InstanceCount++;
        lineID = lineId;
        // Copies the ids into a new list, so later changes to the caller's list do not affect this
        // element.
        interchangeStops.addAll(interchangeStopIds);
        predecessor = null;
    }

    public PathElement copy() {
        // The copy keeps lineID and the stop ids but not interchangeTime or predecessor.
        return new PathElement(lineID, interchangeStops);
    }

    /**
     * Builds a new pathElement with the given predecessor.
     * @param pred the predecessor of this element.
     * @return A new PathElement the do not yet have any interchange stops.
     */
    public PathElement createPath(PathElement pred) {
        PathElement e;

        // Does not use this element's data. The result has lineID -1, no stops, and pred as its
        // predecessor.
        e = new PathElement();
        e.predecessor = pred;

        return e;
    }

    /**
     * Returns amount of elements in this path (set of changings, not including footpaths)
     */
    public int getDepth() {
        PathElement elm;
        int depth;

        depth = 0;
        elm = this;
        while (elm != null)
        {
            // Footpath legs are walked over but not counted.
            if (elm.lineID != Line.LINE_ID_FOOTPATH) { // This is no footpath
                depth++;
            }
            elm = elm.predecessor;
        }
        return depth;
    }

    public PathElement getFirstElement() {
        PathElement elm;

        elm = this;
        // Walks to the element without a predecessor, so the cost grows with the path length.
        while (elm.predecessor != null)
        {
            elm = elm.predecessor;
        }

        return elm;
    }

    /**
     * Inserts a path element at the beginning of this path.
     * @param elm
     */
    public void insertAtStart(PathElement elm) {
        PathElement firstPart;

        firstPart = getFirstElement();
        // elm keeps its own predecessor, so a whole chain can be put in front.
        firstPart.predecessor = elm;
    }

    public int getRequiredBytes() {
        int size;

        // 7 bytes: 2 for the short lineID, 1 for interchangeTime and 4 for the predecessor
        // reference. interchangeStops are not counted.
        size = 2 +1 +4; // lineId, intercahneTime, predecessor (REF)

        return size;
    }
}
