/*
 * Pairs an elapsed-time reading with a server time value in one mutable holder.
 */
package de.rendavia.mticket.common;

public class TimeIndex {

    private long serverTime;
    private long elapsedTime;

    /**
     * Note the argument order: elapsed time comes first, server time second.
     */
    public TimeIndex(long elapsedTime, long serverTime) {
        this.elapsedTime = elapsedTime;
        this.serverTime = serverTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
}
