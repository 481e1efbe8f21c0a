/*
 * Appends timestamped messages to a log file on external storage and can offer that file as an
 * e-mail attachment. Both methods build the same path from AppConfig, so the mailer sends whatever
 * the logger wrote.
 */
package com.ixvatro.log;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger {

	public static void logToFile(String message){
		// Null messages are dropped silently.
		if (message==null){return;}

		File root = Environment.getExternalStorageDirectory();
		File LogFile = new File(root.getPath()+"/Android/data/" + AppConfig.getInstance().Logfile_Name);

		if ( ! LogFile.exists()){
			try{LogFile.createNewFile();} 
			catch (IOException e) {e.printStackTrace();}
		}

		try {
			// Once the file reaches the configured maximum size, further messages are discarded
			// and the file is not rotated.
			if (LogFile.length()<AppConfig.getInstance().Logfile_Max_Size){
				BufferedWriter writer = new BufferedWriter (new FileWriter(LogFile,true));
				try {
					// The line break is written before each entry, so the file starts with an
					// empty line and ends without a trailing one.
					writer.newLine();
					writer.append(DateTimeHelper.getDateString(DateTimeHelper.now(),null,false) +" "+ DateTimeHelper.getTimeString(DateTimeHelper.now(),true,"HH:mm:ss.SSS") +": "+ message);
				} finally {
					writer.close();
				}
			}
		} catch (IOException e) {e.printStackTrace();}		
	}

	public static void sendLogAsMail(Context context){
		if (context==null || AppConfig.getInstance().Logfile_eMails.size()==0) {return;}

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,AppConfig.getInstance().Logfile_eMails.toArray(new String[0]));
		// The new-task flag is required when an activity is started from a context that is not an
		// activity.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 

		File root = Environment.getExternalStorageDirectory();
		File LogFile = new File(root.getPath()+"/Android/data/" + AppConfig.getInstance().Logfile_Name);

		if(LogFile.exists() && LogFile.canRead()){
		    // The file is shared through a FileProvider content URI with a read grant. If the file
		    // is missing or unreadable, no mail intent is started at all.
		    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, StuttgartJourneyPlannerAppConfig.getInstance().ProviderAuthority, LogFile));
		    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    context.startActivity(emailIntent);
		}
	}
}
