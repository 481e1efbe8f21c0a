package com.ixvatro.offline.data.enumeration;

import java.util.Enumeration;

/**
 * Feeds every element of the enumeration to the listener on whichever thread calls run().
 */
public class DataEnumerator implements Runnable {
    private IDataEnumerationListener listener;
    private Enumeration enumer;
    private boolean isActive = false;

    public DataEnumerator(Enumeration enumeration, IDataEnumerationListener enumerationListener) {
        this.enumer = enumeration;
        this.listener = enumerationListener;
    }

    public IDataEnumerationListener getListener() {
        return listener;
    }

    @Override
    /**
     * This method runs the enumeration. The listener will be notified
     * about every item searched. The search can be terminated by
     * calling stopEnumeration() within onNextEnumerationItem().
     */
    public void run() {
        Object o;

        // Stays true for the whole pass unless stopEnumeration() clears it.
        isActive = true;
        while(enumer.hasMoreElements()) {
            o = enumer.nextElement();
            listener.onNextEnumerationItem(this, o);
            // Checked after each callback, so a stop requested inside onNextEnumerationItem()
            // takes effect before the next element. onEnumerationFinished() is then not called.
            if (!isActive) { // Terminate the enumeration
                return;
            }
        }
        // Only reached when the enumeration is exhausted.
        listener.onEnumerationFinished(this);
        isActive = false;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Call this method within the listener to stop enumeration.
     */
    public void stopEnumeration() {
        isActive = false;
    }

    /**
     * Do not call this method!
     */
    protected void setActive(boolean active) {
        isActive = active;
    }
}
