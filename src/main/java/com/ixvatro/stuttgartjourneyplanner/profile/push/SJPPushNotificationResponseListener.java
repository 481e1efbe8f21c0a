/*
 * Response and token callbacks with empty default bodies, so subclasses override only what they
 * need.
 */
package com.ixvatro.stuttgartjourneyplanner.profile.push;

import org.apache.http.HttpResponse;

public class SJPPushNotificationResponseListener {
  public void onResponse(String legacySubscriberID, HttpResponse response, String responseString) { }
  public void onNewToken() { }
}
