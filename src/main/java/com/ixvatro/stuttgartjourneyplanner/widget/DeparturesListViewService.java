/*
 * Gives the widget list a new ListProvider on each request, built from the application context and
 * the intent carrying the widget id.
 */
package com.ixvatro.stuttgartjourneyplanner.widget;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class DeparturesListViewService extends RemoteViewsService {
	
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.i("KA","Inside Service");
        return (new ListProvider(this.getApplicationContext(), intent, null));
    }
}
