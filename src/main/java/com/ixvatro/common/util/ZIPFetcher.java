/*
 * Downloads a ZIP over HTTP into targetPath/tmp.zip, then unpacks it into targetPath and deletes
 * the archive. startFetching sends the request with this object as callback, and
 * onResponseReceived streams the body to disk, reports progress in KB and then calls extractAll.
 * The volatile abort flag lets abortDownload stop the copy loop and skip extraction. When a tile
 * provider backed by a LinkedCache is supplied, the names of the extracted files are gathered as
 * tile keys and registered under referenceID once unpacking ends.
 */
package com.ixvatro.common.util;

import android.os.SystemClock;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.util.storage.LinkedCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class to download and unzip a ZIP file in a given location.
 * A listener (implements the ZIPFetcherListener) can be 
 * set to receive messages after the download has finished
 * or a progress update to display to the user.
 */
public class ZIPFetcher implements IHttpListener{
    
	/**
	 * Chunk size for both the download copy and the per-entry extraction copy.
	 */
	private static final int BUFFER_SIZE = 8192;

	private static final String TAG = "ZIPFetcher";

	/**
	 * Optional; each callback is checked for null first.
	 */
	private ZIPFetcherListener listener;
    private TileFileSystemProvider tileProvider;

    private String zipLocationURL;
    private String targetPath;

    /**
     * Volatile so that a call to abortDownload on another thread is seen by the thread running the
     * copy loop.
     */
    private volatile boolean abortDownloading = false;

    /**
     * Only used together with tileProvider, as the owner passed to increaseLinkCount.
     */
    private String referenceID;
    
    
    public ZIPFetcher(String zipLocationURL, String targetPath, TileFileSystemProvider tileProvider, String referenceID) {
    	this(zipLocationURL, targetPath);
        this.tileProvider = tileProvider;
        this.referenceID = referenceID;
    }

    public ZIPFetcher(String zipLocationURL, String targetPath) {
        this.zipLocationURL = zipLocationURL;
        this.targetPath = targetPath;
    }

    public void startFetching() {

        // Raises the shared static timeout to 600000 ms for this request; the finally in
        // onResponseReceived sets it back to 30000, so any other HttpGetRequest started in between
        // also gets the long timeout.
        HttpGetRequest.CONNECTION_TIMEOUT = 600000;
        HttpGetRequest.request(zipLocationURL, false, this);
    }

    @Override
    public void onContentUpdate(HttpRequest context) {
        //not implemented here
    }

    @Override
    public void onResponseReceived(HttpRequest context) {

        long start = SystemClock.elapsedRealtime();
     
        InputStream is = context.getInputStream();
        FileOutputStream fout = null;
        boolean downloaded = false;
        try {
	        // The archive always lands at tmp.zip inside targetPath; if that directory does not
	        // exist the open throws FileNotFoundException, which is logged, and nothing is
	        // extracted.
	        fout = new FileOutputStream (targetPath + "/tmp.zip");
	        
	        byte[] buffer = new byte[BUFFER_SIZE];
	        int count;
	        int kbRead = 0;
	        int callbackIntervalCount = 0;
	        // Stops when read returns 0 or -1.
	        while( (count = is.read(buffer)) > 0 ) {
	            
	            // Checked after a read, so the chunk just read is not written once an abort is
	            // seen.
	            if(abortDownloading) break;
	            
	            fout.write(buffer, 0, count);
	            // Despite its name kbRead counts bytes; it is divided by 1024 only when reported.
	            kbRead += count;
	            // The counter is checked before it is incremented, so the first report comes on
	            // the 51st chunk and then every 50 chunks; 51 full chunks of 8192 bytes give
	            // 417792 bytes, reported as 408.
	            if(callbackIntervalCount >= 50) {
	                if(listener != null)
	                    listener.downloadProgressUpdate(kbRead/1024);
	                callbackIntervalCount=0;
	            }
	            callbackIntervalCount+=1;
	        } 
	        fout.close();
	        // Set even when the loop left early on abort; extraction is skipped in that case by
	        // the separate abort check.
	        downloaded = true;
	        
	        if(listener != null && !abortDownloading)
	        	listener.downloadFinished();
	        
        } catch (FileNotFoundException e) {
            MDVLogger.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
        	MDVLogger.e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			MDVLogger.e(TAG, e.getMessage(), e);
        } finally {
        	// Runs on every path, including failures, so the long timeout never stays in place.
        	HttpGetRequest.CONNECTION_TIMEOUT = 30000;
        	
        	if(fout != null) {
        		try {
	    			fout.close();
	    		} catch (IOException e) {
	    			// ignored
	    		}
        	}
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        
        long end = SystemClock.elapsedRealtime();
        MDVLogger.v(TAG, "ZIP Download took "+(end - start)+"ms.");
        
        // Deletes the archive afterwards and strips file extensions, because keepFilenames is
        // false.
        try {
	        // Runs only when the download completed and was not aborted. An
	        // IOException here is only logged.
	        if(!abortDownloading && downloaded)
	        	extractAll(targetPath + "/tmp.zip", targetPath, true, false);
        } catch(IOException e) {
        	MDVLogger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onAborted(HttpRequest context) {
        //not implemented here
    }
    
    /**
     * outdir is the full path of the output file, not a directory; reading stops at -1, the end of
     * the current entry, not of the whole archive.
     */
    private void extractFile(ZipInputStream in, String outdir) throws IOException {
    	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outdir), BUFFER_SIZE);
		try {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count=in.read(buffer)) !=-1) {
			out.write(buffer,0,count);
		}
		} finally {
		out.close();
		}
    }
    
    /**
     * Extracts files from a certain zip file to the same folder (no subfolder)
     * @param zipname
     * @param outdir
     * @param deleteZipOnFinished
     * @param keepOriginalNames
     * @throws IOException
     */
    public void extractAllFilesToRoot(String zipname, String outdir, boolean deleteZipOnFinished, boolean keepOriginalNames) throws IOException{ 
    	
    	// Flattens the archive: directory parts of each entry name are dropped, so "a/x.png" and
    	// "b/x.png" both write outdir/x (or outdir/x.png with keepOriginalNames), and the later
    	// entry overwrites the earlier one.
    	long start = SystemClock.elapsedRealtime();
    	
    	File target = new File(outdir);
        if (!target.exists()) { 
        	// mkdir creates only the last path component; the parent of outdir must already exist.
        	target.mkdir();
        } 
        
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipname));
        try {
		ZipEntry entry = in.getNextEntry();
		 
		while (entry != null) {

			if (!entry.isDirectory()) {

                String filename = entry.getName();
                String[] parts = filename.split("/");
                    
                filename = parts[parts.length-1];

                String outputname = null;
				if(!keepOriginalNames) {
                    // Cuts at the first '.', so "a.b.png" gives "a". A name without '.' is
                    // kept whole.
                    int dot = filename.indexOf(".");
                    outputname = dot >= 0 ? filename.substring(0, dot) : filename;
                    outputname = outdir + File.separator + outputname;
                }
                else {
                    outputname = outdir + File.separator + filename;
                }
		    	
		    	extractFile(in, outputname);
		    
		    }
		    
	    	in.closeEntry();
			entry = in.getNextEntry();
				
		}

		} finally {
		in.close();
		}
		
		if(deleteZipOnFinished) {
			File zipfile = new File(zipname);
			zipfile.delete();
		}
		
		long end = SystemClock.elapsedRealtime();
		MDVLogger.d(TAG, "Unzipping took "+(end - start)+"ms.");
		
		if(listener != null)
			listener.unzipFinished();
    }

    
    /**
     * Keeps the folder structure of the archive under outputpath and skips any entry that would
     * resolve outside it.
     */
    public void extractAll(String zipFile, String outputpath, boolean deleteZipOnFinished, boolean keepFilenames) throws IOException {
    	
    	long start = SystemClock.elapsedRealtime();
    	
    	File target = new File(outputpath);
    	if (!target.exists()) { 
        	target.mkdir();
        }
    	
    	ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
    	Set<String> tileKeys = new HashSet<String>();
    	try {
    	ZipEntry entry = in.getNextEntry();
    	
    	File folder = null;
        while (entry != null) {
            // The folder object is built for every entry but is only used to create directory
            // entries.
            String outputfile = outputpath + File.separator + entry.getName();

            folder = new File(outputfile);
            
            if(!entry.isDirectory()) {	
            	
            	if(!keepFilenames) {
            		// remove extension name
            		int dot = outputfile.lastIndexOf(".");
            		// Cuts only at a dot inside the last path component: "tiles/12.3/7.png"
            		// becomes "tiles/12.3/7", while "dir.v/file" stays unchanged.
            		if(dot > outputfile.lastIndexOf(File.separator))
            			outputfile = outputfile.substring(0, dot);
            	}
            	
            	// Checked after the extension is removed, so the path tested is the one that gets
            	// written; an entry such as "../x" is skipped.
            	if(!isInsideFolder(outputpath, outputfile)) {
            		MDVLogger.e(TAG, "Skipping zip entry outside of target folder: " + entry.getName());
            		in.closeEntry();
            		entry = in.getNextEntry();
            		continue;
            	}
            	
		    	// Parent folders are created here because a file entry may come before its
		    	// directory entry, or the archive may hold no directory entry at all.
		    	new File(outputfile).getParentFile().mkdirs();
		    	extractFile(in, outputfile);
		    	if(tileProvider != null && tileProvider.getTilesCache() instanceof LinkedCache) {
                    String filename = entry.getName();
                    String[] parts = filename.split("/");

                    filename = parts[parts.length-1];
                    // The key cuts at the first dot of the base name, unlike the file path, which
                    // cuts at the last, so "a.b.png" is written as "a.b" but gives the key "a".
                    int dot = filename.indexOf(".");
                    tileKeys.add(dot >= 0 ? filename.substring(0, dot) : filename);
				}
			} else if(isInsideFolder(outputpath, outputfile)) {
		    	folder.mkdirs();
		    } else {
		    	MDVLogger.e(TAG, "Skipping zip entry outside of target folder: " + entry.getName());
		    }
	    
	    	in.closeEntry();
			entry = in.getNextEntry();
		}
		} finally {
		in.close();
		}
		
		
		if(deleteZipOnFinished) {
			File zipfile = new File(zipFile);
			zipfile.delete();
		}
		
		// The set only fills when the cache is a LinkedCache, so the cast holds; all keys are
		// registered in one call after the archive is closed.
		if(!tileKeys.isEmpty())
			((LinkedCache)tileProvider.getTilesCache()).increaseLinkCount(referenceID, tileKeys);
		
		long end = SystemClock.elapsedRealtime();
        MDVLogger.d(TAG, "Unzipping took "+(end - start)+"ms.");
		if(listener != null)
			listener.unzipFinished();
    }

    /**
     * Only sets the flag; an extraction that has already started is not stopped.
     */
    public void abortDownload() {
        this.abortDownloading = true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator on
     * the prefix stops "/data/out2" from matching the base "/data/out".
     */
    private static boolean isInsideFolder(String basePath, String path) throws IOException {
        String base = new File(basePath + File.separator).getCanonicalPath();
        String candidate = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return candidate.equals(base) || candidate.startsWith(prefix);
    }
    
    
    public void setZIPFetcherListener(ZIPFetcherListener listener) {
    	this.listener = listener;
    }

    /**
     * The callbacks are invoked from within onResponseReceived and the two extract methods, on
     * whatever thread runs them.
     */
    public interface ZIPFetcherListener {
        public void downloadFinished();
        public void unzipFinished();

        /**
         * An message that informs about current download progress.
         * @param progressKB		in kilo bytes
         */
        public void downloadProgressUpdate(int progressKB);
    }
}
