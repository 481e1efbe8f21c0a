/*
 * Passes debug, info, warning and error messages to the platform logger. When
 * HermesControl.DEBUGGING_MODE_ENABLED is true, it also appends each message, with time, tag,
 * calling method and thread id, to a file named after the month and day under the external-storage
 * HERMES directory. uploadLogFiles zips the .log files in that directory, deletes the originals,
 * and posts every zip in HERMES/zips to a fixed server, removing each one that gets status 200.
 * Writing and zipping both lock Log.class, so no line is appended to a file while it is being
 * zipped and deleted.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class Log {

	static final String URL_SERVER = "http://203.0.113.10:8081/HermesSimulator/HermesFilesReceiver?api_key=YOUR_API_KEY";
	static DateFormat df = new SimpleDateFormat("MM-dd");
	/**
	 * The month and day in the name are fixed when the class loads, so a process running past
	 * midnight keeps writing to the earlier day's file.
	 */
	static File file = new File(Environment.getExternalStorageDirectory(), "/HERMES/hermes_"+df.format(new Date())+".log");
	static String lineSeparator = System.getProperty("line.separator");
	
	static DateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * elapsedRealtime of the last reported write failure. It limits reports to at most one per
	 * five minutes.
	 */
	static long lastExceptionTimestamp = 0;
	/**
	 * Sends a debug message.
	 * @param TAG Should be the (class) name of where this method gets called.
	 */
	public static int d(String TAG, String msg) {
		log("D", TAG, msg);
		return android.util.Log.d(TAG, msg);
		
	}

	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				// Deletes depth-first and stops at the first failure, leaving the remaining
				// entries in place. If list returns null this throws, and deleteLogDir turns that
				// into false.
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}
	
	/**
	 * Deletes the log directory together with all its files.
	 * @return Returns whether everything could be deleted.
	 */
	public static boolean deleteLogDir() {
		try {
			File diroot = new File(Environment.getExternalStorageDirectory(), "/HERMES");
			return deleteDir(diroot);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	
	public static int e(String TAG, String msg) {
		log("E", TAG, msg);
		return android.util.Log.e(TAG, msg);
	}

	public static int i(String TAG, String msg) {
		log("I", TAG, msg);
		return android.util.Log.i(TAG, msg);
	}

	private static synchronized void log(String type, String TAG, String msg) {
		// Only the file copy is gated here. d, e, i and w still forward to the platform logger
		// either way.
		if (HermesControl.DEBUGGING_MODE_ENABLED == false)
			return;
		try {
			// Takes the method name from a fixed stack depth. Adding or removing a call layer
			// between the caller and this point changes which method is named.
			String methodName = Thread.currentThread().getStackTrace()[4].getMethodName();
			StringBuilder logLine = new StringBuilder("[");
			logLine.append(logTimeFormat.format(new Date()));
			logLine.append(" ");
			logLine.append(TAG);
			logLine.append("#");
			logLine.append(methodName);
			logLine.append("](");
			logLine.append(Thread.currentThread().getId());
			logLine.append(") ");	
			logLine.append(type);
			logLine.append(": ");
			logLine.append(msg);
			logLine.append(lineSeparator);				
			// createNewFile throws IOException when the HERMES directory does not exist, which
			// lands in the throttled report below.
			if (!file.exists())
				file.createNewFile();

			if (file != null && file.exists() && file.canWrite()) {
			FileWriter writer = new FileWriter(file, true);
			try {
			writer.write(logLine.toString());
			writer.flush();
			} finally {
			writer.close();
			}
			}

		} catch (IOException e) {
			// Suppresses reports within 300000 ms (5*60*1000) of the last one. The timestamp
			// starts at 0 and elapsedRealtime counts from boot, so failures in the first five
			// minutes after boot are also silent.
			if (SystemClock.elapsedRealtime() - lastExceptionTimestamp < 5*60*1000)
					return;
			lastExceptionTimestamp = SystemClock.elapsedRealtime();
			try {
				android.util.Log.e("Log", "Couldn't not write to: "+file.getCanonicalPath(), e);
			} catch (IOException e1) {
				android.util.Log.e("Log", "Couldn't not write to log file.");
			}
		}
	}

	public static int uploadLargeFile2Server(File file) {
		final HttpPost post = new HttpPost(URL_SERVER);

		final HttpClient client = new DefaultHttpClient();
		// Waits up to 90 seconds for data on the socket. Any exception, including a timeout, is
		// reported as status 500.
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 90000);

		FileEntity inputStreamEntity = new FileEntity(file,
				"binary/octet-stream");

		inputStreamEntity.setChunked(true);

		post.setEntity(inputStreamEntity);

		post.addHeader("FILENAME_STR", file.getName());
		int returnCode = 500;
		try {
			// Execute HTTP Post Request
			final HttpResponse response = client.execute(post);
			StatusLine responseStatus = response.getStatusLine();
			returnCode = responseStatus.getStatusCode();

		} catch (Exception e) {
			MDVLogger.e("LogHermes", e.getMessage(), e);
			returnCode = 500;
		} finally {
			// Each call builds its own client, and its connection manager is shut down here on
			// every path.
			client.getConnectionManager().shutdown();
		}
		
		return returnCode;
	}
	
	public static void uploadLogFiles(Context context) {
		File diroot = new File(Environment.getExternalStorageDirectory(), "/HERMES");
		File[] allFiles = diroot.listFiles(new LogFileFilter());
		if (allFiles == null)
			allFiles = new File[0];
		File zipDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/HERMES/zips");
		if (!zipDir.exists()) {
			zipDir.mkdirs();
		}

		// The zip name is built from day, zero-based month, time and a random number below
		// 10000000. Day 5, month value 2, 14:07:09 and random 42 give _5_2_14_7_9__42android.zip.
		Calendar cal = Calendar.getInstance();
		int randomVar = new Random().nextInt(10000000);
		int mDay = cal.get(Calendar.DAY_OF_MONTH);
		int mMonth = cal.get(Calendar.MONTH);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		
		String datetime = mDay + "_" + mMonth + "_" + hours + "_" + minutes
				+ "_" + seconds+"_";

		File zipfile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/HERMES/zips", "_"+ datetime + "_" + randomVar+"android.zip");
		synchronized (Log.class) {
		try {
			// Originals are deleted only after the zip has been written. If zipping throws, the
			// originals stay and zipFiles removes the partial zip.
			zipFiles(allFiles, zipfile);

			for (File file : allFiles) {
				file.delete();
			}
		} catch (IOException e) {
			e("Log", "Zipping failed: "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		}
		
		File zipDIR = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/HERMES/zips");
		// Lists every zip in the folder, so zips left over from earlier failed uploads are retried
		// here too.
		File[] zipFiles = zipDIR.listFiles();
		// counts the failed uploads
		int num_Files_up = 0;
		for (File imgFile : zipFiles) {
			num_Files_up++;
			int res = uploadLargeFile2Server(imgFile);

			if (res == 200) {
				imgFile.delete();
				num_Files_up--;
			} else {
				e("Log", "Couldn't upload zip file to server. ");
			}

			// num_Files_up equals the number of failures so far, since each success undoes its
			// increment. The loop therefore stops after the sixth failure.
			if (num_Files_up > 5) {
				break;

			}
		}

	}

	public static int w(String TAG, String msg) {
		log("W", TAG, msg);
		return android.util.Log.w(TAG, msg);
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/**
	 * On any exception the finally block closes the streams quietly and deletes the partly written
	 * zip. done marks the path where everything was closed normally.
	 */
	private static void zipFiles(File[] eimgs, File file) throws IOException {

		BufferedInputStream original = null;
		FileOutputStream dest = new FileOutputStream(file);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				dest));
		boolean done = false;
		try {

		int BUFFER = 2048;
		byte data[] = new byte[BUFFER];

		for (int i = 0; i < eimgs.length; i++) {
			Log.d("Compress", "Adding: " + eimgs[i]);
			FileInputStream fi = new FileInputStream(eimgs[i]);
			original = new BufferedInputStream(fi, BUFFER);

			// Entry names are lower-cased, and four fixed character sequences are replaced with
			// two-letter ASCII spellings.
			String modified = eimgs[i].getName().toLowerCase();
			modified = modified.replaceAll("\u00c3\u00a4", "ae");
			modified = modified.replaceAll("\u00c3\u00b6", "oe");
			modified = modified.replaceAll("\u00c3\u00bc", "ue");
			modified = modified.replaceAll("\u00c3\u009f", "ss");
			ZipEntry entry = new ZipEntry(modified);  
			out.putNextEntry(entry);
			int count;

			while ((count = original.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			original.close();
		}

		out.flush();
		out.close();
		done = true;
		} finally {
			if (!done) {
				closeQuietly(original);
				closeQuietly(out);
				closeQuietly(dest);
				file.delete();
			}
		}
	}
	
	static class LogFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// Accepts only .log files whose absolute path contains neither sent_data nor zips.
			if (pathname.getAbsolutePath().contains("sent_data"))
				return false;
			if (pathname.getAbsolutePath().contains("zips"))
				return false;
			if (pathname.getAbsolutePath().endsWith(".log"))
				return true;
			return false;
		}
	}
}
