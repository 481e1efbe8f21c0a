/*
 * Receives the new checked-in state, true when checked in.
 */
package de.rendavia.mticket;

public interface XiXoCheckInStateListener {
    void onCheckInStateChanged(boolean isCheckedIn);
}
