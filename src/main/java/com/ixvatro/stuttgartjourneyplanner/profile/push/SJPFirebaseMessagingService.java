/*
 * Turns push token updates and incoming push messages into app state and user-visible alerts.
 * onNewToken has the push manager check the profile with the new token, then stores it and
 * announces it. If that throws IllegalStateException, the token is parked under a separate "not
 * checked" key instead. onMessageReceived passes only messages with a notification payload to
 * sendNotification. That method either broadcasts the body and reference to the running app, when
 * the main activity reports it is in the foreground, or posts a system notification. handleIntent
 * copies the reference of an incoming push intent into the main activity's static LastReference
 * before the base class handles it.
 */
package com.ixvatro.stuttgartjourneyplanner.profile.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import java.util.Map;
import java.util.Random;

public class SJPFirebaseMessagingService extends FirebaseMessagingService {
	
	private NotificationManager mNotificationManager;
  
  public static final String FIREBASE_LOGGING_TAG = "FIREBASE_PUSH";
  
  @Override
  public void onNewToken(String s) {
    Log.d(FIREBASE_LOGGING_TAG, "New token received: " + s);
  
    Context context = getApplicationContext();
    // Both the success path and the failure path write to this preferences file, under different
    // keys.
    SharedPreferences sharedPreferences = context.getSharedPreferences("CompanionStatePreferences", Context.MODE_PRIVATE);
    
    try {
      // The token is written only after checkProfile returns, and notifyNewToken runs last, after
      // the write. apply updates the in-memory preferences at once, so code reading this file
      // afterwards sees the new token.
      SJPPushNotificationManager.getInstance(context).checkProfile(s, sharedPreferences);
      sharedPreferences
        .edit()
        .putString(SJPPushNotificationManager.PUSH_DEVICE_TOKEN, s)
        .apply();
      SJPPushNotificationManager.getInstance(context).notifyNewToken();
    } catch (IllegalStateException e) {
      // If checkProfile throws, the regular token key keeps its old value. If notifyNewToken
      // throws, both keys end up holding the token. Exceptions other than IllegalStateException
      // are not caught.
      sharedPreferences.edit()
        .putString(SJPPushNotificationManager.PUSH_NEW_DEVICE_TOKEN_NOT_CHECKED, s)
        .apply();
    }
  }
  
  
  public SJPFirebaseMessagingService() { }
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d(FIREBASE_LOGGING_TAG, "Notification is received");
    sendNotification(remoteMessage);
  }
  
  private void sendNotification(RemoteMessage remoteMessage) {
    if (remoteMessage == null) {
      return;
    }
  
    // Data-only messages, which have no notification payload, produce neither a broadcast nor a
    // notification.
    if (remoteMessage.getNotification() == null) {
      return;
    }
    
  
    String MessageTitle = remoteMessage.getNotification().getTitle();
    String MessageBody = remoteMessage.getNotification().getBody();
    Map<String, String> remoteMessageData = remoteMessage.getData();
    // The reference defaults to an empty string. When both keys are present the lowercase one wins
    // because it is checked second. Only the text before the first colon is kept, for example
    // "abc:12" gives "abc", and a value without a colon is kept whole.
    String ID = "";
  
    if(remoteMessageData.containsKey("Reference"))
      ID = remoteMessageData.get("Reference").split(":")[0];
    if(remoteMessageData.containsKey("reference"))
      ID = remoteMessageData.get("reference").split(":")[0];
    
    // One Random supplies both the PendingIntent request code and the notification id. Each
    // message then gets its own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the
    // extras of an earlier one, and it also gets a new notification instead of replacing the last.
    Random r = new Random();
    
    SharedPreferences sp = getSharedPreferences("PUSH_NOTIFICATION_SOUND_ACTIVE_SHARED_PREFERENCES", Context.MODE_PRIVATE);
    // Sound counts as on when the preference has never been written.
    boolean soundActive = sp.getBoolean("PUSH_NOTIFICATION_SOUND_ACTIVE", true);
  
    //App is in the foreground: hand the message over via broadcast
    if(StuttgartJourneyPlannerMainActivity.isInForeground) {
      // In the foreground no system notification is posted, and receivers of this action read
      // INFO_ID and Message from the broadcast.
      Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("VVS_MOBIL_NOTIFICATION");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	if(ID != null)
    		broadcastIntent.putExtra("INFO_ID", ID);
      broadcastIntent.putExtra("Message", MessageBody);
      sendBroadcast(broadcastIntent);
    }
    else {
    	//App is not in the foreground: build a system notification
    	mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// The launch intent opens the app's own entry activity and carries the reference as
    	// INFO_ID.
    	Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.putExtra("INFO_ID", ID);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, r.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        
		final String NOTIFICATION_CHANNEL_ID = "7181";
    	CharSequence name = getString(R.string.notification_disruptions_channel_name);
    	String description = getString(R.string.notification_disruptions_channel_description);
    	
        // The channel is created again for every message. The platform keeps an existing channel
        // with the same id, so the importance and light settings here take effect only the first
        // time.
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription(description);
        
        mChannel.enableLights(true);
        mChannel.setLightColor(getApplicationContext().getResources().getColor(R.color.main_color));
        mNotificationManager.createNotificationChannel(mChannel);
        
        // The title is fixed. The body is used both as the collapsed text and as the expanded
        // big-text content.
        NotificationCompat.Builder alarmNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
	 		   .setSmallIcon(R.drawable.notification_icon)
	 		   .setContentTitle("VVS")
	 		   .setStyle(new NotificationCompat.BigTextStyle().bigText(MessageBody))
	 		   .setContentText(MessageBody);
        
        alarmNotificationBuilder.setContentIntent(contentIntent);
        alarmNotificationBuilder.setAutoCancel(true);
        alarmNotificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.main_color));
        // With sound off the notification is silent. With sound on, DEFAULT_ALL below adds the
        // default sound, vibration and lights.
        alarmNotificationBuilder.setSilent(!soundActive);
        Notification notification = alarmNotificationBuilder.build();
        if(soundActive)
        	notification.defaults = Notification.DEFAULT_ALL;
        mNotificationManager.notify(r.nextInt(), notification);
    }
    
  }
  
	@Override
	public void handleIntent (Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			
			String id = extras.getString("Reference");
			if(id == null || id.isEmpty()) 
				id = extras.getString("reference");
      if(id != null && !id.isEmpty()) {
        StuttgartJourneyPlannerMainActivity.LastReference = id.contains(":")?id.split(":")[0]:id;
        System.out.println("NOTIFICATION ID RECEIVED: " + StuttgartJourneyPlannerMainActivity.LastReference);
      }
      // The flags and the ComingFromPush extra are added to the intent before the base class
      // processes it.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("ComingFromPush", true);
			super.handleIntent(intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
