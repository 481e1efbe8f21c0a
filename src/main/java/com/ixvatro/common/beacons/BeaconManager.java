/*
 * Holds the most recent stop reported by a scanning subclass and pushes it to registered
 * listeners. Subclasses implement starting and stopping the scan and call updateCurrentOdv, which
 * records the stop before notifying each listener in registration order.
 */
package com.ixvatro.common.beacons;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public abstract class BeaconManager
{
    private Odv currentOdv;

    protected ArrayList<GlobalDataManager.CurrentOdvListener> listeners = new ArrayList<GlobalDataManager.CurrentOdvListener>();

    public abstract void startScanning();
    public abstract void stopScanning();

    public BeaconManager()
    {
    }

    /**
     * Ignores a listener already in the list, so it is not notified twice per update.
     */
    public void addLocationListener(GlobalDataManager.CurrentOdvListener listener)
    {
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    public Odv getCurrentOdv()
    {
        return currentOdv;
    }

    protected void notifyListeners(Odv odv)
    {
        for(GlobalDataManager.CurrentOdvListener listener : listeners)
        {
            listener.onNewCurrentOdv(odv);
        }
    }

    public void removeLocationListener(GlobalDataManager.CurrentOdvListener listener)
    {
        listeners.remove(listener);
    }

    protected void updateCurrentOdv(Odv odv)
    {
        this.currentOdv=odv;
        notifyListeners(odv);
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getDebugString()
    {
        return null;
    }
}
