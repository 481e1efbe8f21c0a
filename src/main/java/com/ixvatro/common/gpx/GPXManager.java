/*
 * Keeps the app's imported GPX tracks both as files in an import folder under the app's external
 * files directory and as an in-memory list. The constructor creates the folders; importGPXFile
 * parses a stream, checks it, gives each parsed GPX a cleaned unique filename and writes it out
 * through one shared GPXFileWriter; reloadImportedGPXFiles rebuilds the list from the folder; save
 * and delete keep folder and list in step, and delete also clears linked tile caches keyed by the
 * filename's hash. Methods that change the list are synchronized on the manager.
 */
package com.ixvatro.common.gpx;

import android.content.Context;
import android.graphics.RectF;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedHybridMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.common.util.storage.LinkedSatMapTilesCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GPXManager {
		
	/**
	 * Listener interface for loaded tracks
	 *
	 */
	public interface TrackLoaderListener {
		
		/**
         * Callback-method for loaded tracks.
         */
		public void onTracksLoaded ();
	}
	
	/**
	 * Applied before characters are replaced or removed and before any numeric suffix is added, so
	 * a final name can be shorter or longer than this.
	 */
	public static int MAX_FILENAME_LENGTH = 25;
	
	private File baseDir;
	private File importDir;
	private final Context context;
	private final GPXFileWriter gpxWriter;
	private final List<GPX> importedGPXFiles = new ArrayList<GPX>();

	public GPXManager(Context context) {
		super();
		this.context = context;
		this.gpxWriter = new GPXFileWriter();
		prepare();
	}
	
	/**
	 * Deletes only the direct entries of the directory; the result is true just when every delete
	 * succeeded, and false for a path that is not a directory.
	 */
	protected synchronized boolean clearDirectory (File dir) {
		if (!dir.isDirectory()) {
			return false;
		}
		
		boolean success = true;
		
		File [] files = dir.listFiles();
		for (File file : files) {
			if (!file.delete()) {
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Returns false without touching the list when the GPX's file is missing. Otherwise the file
	 * is deleted, the GPX is removed from the list by equals, and the three linked tile caches
	 * drop entries stored under the decimal hash code of the filename; a cache IOException is only
	 * printed and the method still returns true.
	 */
	public synchronized boolean deleteImportedGPXFile(final GPX gpx) {
		final File gpxFile = new File (importDir,gpx.getFilename()+".gpx");
		if (gpxFile.exists()) {
			gpxFile.delete();
			importedGPXFiles.remove(gpx);
			
			try {
				ICache cache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
				if (cache!=null && cache instanceof LinkedMapTilesCache) {
					((LinkedMapTilesCache)cache).removeAllFiles(String.valueOf(gpx.getFilename().hashCode()));
				}
				
				cache = ExternalStorageManager.getInstance().getCache(LinkedSatMapTilesCache.class);
				if (cache!=null && cache instanceof LinkedSatMapTilesCache) {
					((LinkedSatMapTilesCache)cache).removeAllFiles(String.valueOf(gpx.getFilename().hashCode()));
				}
				
				cache = ExternalStorageManager.getInstance().getCache(LinkedHybridMapTilesCache.class);
				if (cache!=null && cache instanceof LinkedHybridMapTilesCache) {
					((LinkedHybridMapTilesCache)cache).removeAllFiles(String.valueOf(gpx.getFilename().hashCode()));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the live list the manager mutates, not a copy.
	 */
	public synchronized List<GPX> getImportedGPXFiles() {
		return importedGPXFiles;
	}
	
	
	/**
	 * Empty parse results fail with code 2 before the bounding-box check fails with code 1. Each
	 * GPX is named from the label of its first track, e.g. "My Trip. 3/5" becomes "My_Trip__3_5",
	 * and written out before the whole batch is appended to the list and returned.
	 */
	public synchronized List<GPX> importGPXFile (final InputStream inputStream, final RectF legalBoundingBox) throws GPXException {
		
		long tStart = System.currentTimeMillis();
		
		final GPXFileParser parser = new GPXFileParser(true,legalBoundingBox);
		parser.parseGPX(HttpRequest.readStreamToArray(inputStream));
		
		long tEnd = System.currentTimeMillis()-tStart;
		MDVLogger.d("GPX", "GPX parsing took " + tEnd + "ms"); 
		
		if (parser.getGPXList()==null || parser.getGPXList().size()==0) {
			throw new GPXException(2,"GPX Track could not be parsed");
		}
		
		if (!parser.isGPXTrackInBoundingBox()) {
			throw new GPXException(1,"GPX Track is out of the legal boundingbox");
		}
		
		long tStart2 = System.currentTimeMillis();
		// ... write and set name:
		for (GPX gpx : parser.getGPXList()) {
			// filename: 
			final String trackLabel = gpx.getLabelOfTrack(gpx.getTracks().get(0));
			String trackName = trackLabel;
			if (trackName.length()>MAX_FILENAME_LENGTH) {
				trackName = trackName.substring(0, MAX_FILENAME_LENGTH);
			}
			trackName = trackName.replace(".", "_").replace(" ", "_").replace("/", "_").replace("\\", "_")
					.replace("\"","").replace("'", "").replace(",", "").replace(";", "");
			
			gpx.setFilename(trackName);
			
			File gpxFile = new File (importDir,gpx.getFilename()+".gpx");
			String postfix = "";
			int post = 1;
			// Makes the name unique by stripping the last suffix and adding the next number: if
			// Hike.gpx exists it tries Hike_1, then strips "_1" and tries Hike_2, and so on.
			while (gpxFile.exists()) {
				String filename = gpx.getFilename();
				filename = filename.substring(0,filename.length()-postfix.length());
				postfix = "_" + post;
				filename += postfix;
				gpx.setFilename(filename);
				gpxFile = new File (importDir,gpx.getFilename()+".gpx");
				post++;
			}
			
			// The boolean result is not checked, so a GPX whose write fails is still added to the
			// list below.
			gpxWriter.writeToFile(gpx, gpxFile);
		}
		
		long tEnd2 = System.currentTimeMillis() - tStart2;
		MDVLogger.d("GPX", "GPX writing took " + tEnd2 + "ms");
		
		final List<GPX> gpxTrackList = parser.getGPXList();
		importedGPXFiles.addAll(gpxTrackList);
		return gpxTrackList;
	}
	
	
	/**
	 * Splits at the first dot, so a.b.gpx has extension b.gpx and is skipped; a name with no dot
	 * makes substring throw, which the empty catch swallows, so that entry is skipped too.
	 */
	public List<String> listImportedGPXFilenames() {
		final String [] filenameArray = importDir.list();
		final List<String> filenameList = new ArrayList<String>(filenameArray.length);
		for (int i=0;i<filenameArray.length;i++) {
			try {
				final int ix = filenameArray[i].indexOf(".");
				final String name = filenameArray[i].substring(0,ix);
				if ("gpx".equalsIgnoreCase(filenameArray[i].substring(ix+1))) {
					filenameList.add(name);
				}
			} catch (Exception e) {
				
			}
		}
		return filenameList;
	}
	
	private void prepare() {
		baseDir = new File (context.getExternalFilesDir(null),"gpx");
		
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		
		importDir = new File (baseDir,"import");
		
		if (!importDir.exists()) {
			importDir.mkdirs();
		}
	}
	
	/**
	 * The list is cleared before parsing, so a file that fails to parse is simply missing
	 * afterwards. Every file in the folder is parsed whatever its extension, and each GPX it
	 * yields takes the file's name up to the last dot.
	 */
	public synchronized void reloadImportedGPXFiles() {
		
		final File [] gpxFiles = importDir.listFiles();
		importedGPXFiles.clear();
		
		for (File file : gpxFiles) {
			try {
				InputStream is = new FileInputStream(file);
				try {
					GPXFileParser gpxParser = new GPXFileParser();
					gpxParser.parseGPX(HttpRequest.readStreamToArray(is));
					
					int ix = file.getName().lastIndexOf(".");
					String filename = file.getName().substring(0,ix);
					
					for (GPX gpx : gpxParser.getGPXList()) {
						gpx.setFilename(filename);
						importedGPXFiles.add(gpx);
					}
				} finally {
					is.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (GPXException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs the reload on a new background thread and calls the listener on that same thread, not
	 * the caller's; the synchronized reload makes overlapping calls run one after another.
	 */
	public void reloadImportedGPXFilesAsync (final TrackLoaderListener listener) {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				reloadImportedGPXFiles ();
				if (listener!=null) {
					listener.onTracksLoaded();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Replaces the file on disk and moves the GPX to the end of the list, adding it back only when
	 * writing succeeds.
	 */
	public synchronized void saveImportedGPX(GPX gpx) { 
		final File gpxFile = new File (importDir,gpx.getFilename()+".gpx");
		if (gpxFile.exists()) {
			gpxFile.delete();
			importedGPXFiles.remove(gpx);
		}
		final File gpxFile2 = new File (importDir,gpx.getFilename()+".gpx");
		if (gpxWriter.writeToFile(gpx, gpxFile2)) {
			importedGPXFiles.add(gpx);
		}
	}
	
}
