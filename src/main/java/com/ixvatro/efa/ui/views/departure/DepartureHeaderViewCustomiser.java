/*
 * Hook filled in by DepartureHeaderView.setOrigin: it receives the header via
 * setDepartureHeaderView, then refreshView, which does nothing unless a subclass overrides it.
 */
package com.ixvatro.efa.ui.views.departure;

import java.io.Serializable;

public abstract class DepartureHeaderViewCustomiser implements Serializable {
    
    protected DepartureHeaderView departureHeaderView = null;

    
    public DepartureHeaderView getDepartureHeaderView() {
        return departureHeaderView;
    }

    
    public void setDepartureHeaderView(DepartureHeaderView departureHeaderView) {
        this.departureHeaderView = departureHeaderView;
    }

    public void refreshView() {}
    
}
