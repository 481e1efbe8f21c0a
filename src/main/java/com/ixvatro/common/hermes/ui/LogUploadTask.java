/*
 * Uploads log files in the background: onPreExecute shows a progress dialog on the UI thread,
 * doInBackground calls Log.uploadLogFiles with the application context, and onPostExecute
 * dismisses the dialog.
 */
package com.ixvatro.common.hermes.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.Log;

class LogUploadTask extends AsyncTask<Void, Void, Void>{
	final HermesActivity hermesActivity;
	ProgressDialog progressDialog;
	LogUploadTask(final HermesActivity hermesActivity){
		this.hermesActivity = hermesActivity;
		// Created with the activity as its context, then shown and dismissed by the task's
		// callbacks.
		progressDialog = new ProgressDialog(hermesActivity);
	}
	@Override
	protected Void doInBackground(Void... unused) {
		Log.uploadLogFiles(hermesActivity.getApplicationContext());
		return null;
	}
	
	@Override
	protected void onPostExecute(Void unused) {
		progressDialog.dismiss();
		
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog.setTitle(R.string.please_wait_text);
		progressDialog.setMessage(hermesActivity.getString(R.string.uploading_log));
		progressDialog.show();			
	}			
	
}
