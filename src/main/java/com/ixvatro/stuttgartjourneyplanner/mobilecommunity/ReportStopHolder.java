/*
 * Pairs a stop with flags saying whether its reports concern elevators or escalators. Equality and
 * hash follow the stop ID, while ordering follows the stop name without platform. Two holders can
 * therefore be equal without comparing as zero, or compare as zero without being equal.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;

public class ReportStopHolder implements Comparable<ReportStopHolder>,Serializable
{
    public Odv stop;
    public boolean isElevatorReport = false;
    public boolean isEscalatorReport = false;

    @Override
    public boolean equals(Object o)
    {
        // Casts without a type check and reads stop on both sides, so the argument must be a
        // ReportStopHolder whose stop is set.
        return (this.stop.getID().equals(((ReportStopHolder) o).stop.getID()));
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((stop.getID() == null) ? 0
                : stop.getID()
                .hashCode());
        return result;
    }

    @Override
    public int compareTo(ReportStopHolder another)
    {
        return this.stop.getNameWithoutPlatform().compareTo(another.stop.getNameWithoutPlatform());
    }
}
