/*
 * Holds a device's push settings and converts them to and from JSON with Gson. Fields missing from
 * the parsed JSON keep their initial values, because Gson uses the implicit no-argument
 * constructor.
 */
package com.ixvatro.stuttgartjourneyplanner.profile.push;

import androidx.annotation.Keep;

import com.google.gson.Gson;

import java.io.Serializable;

@Keep
public class SJPPushNotificationProfile implements Serializable {
  public String deviceId;
  public String deviceToken = "";
  public String osType = "33024";
  public boolean genericMessages = true;
  public boolean isPushNotificationActive = false;
	
  
  /**
   * Gson returns null for null input.
   */
  public static SJPPushNotificationProfile create(String data) {
    Gson gson = new Gson();
    return gson.fromJson(data, SJPPushNotificationProfile.class);
  }
  public static SJPPushNotificationProfile create() { return new SJPPushNotificationProfile(); }
  
  public String serialize() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}
