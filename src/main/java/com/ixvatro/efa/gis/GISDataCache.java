/*
 * A TilesCache for GIS data under "gis_data" or "gis_data_" plus a suffix, using a
 * first-in-first-out policy with a default or caller-given duration. Files may sit in nested
 * subdirectories. listFiles flattens them recursively, and writeFile creates the subdirectory
 * named in the path before writing.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.common.util.storage.FiFoCachePolicy;
import com.ixvatro.common.util.storage.TilesCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GISDataCache extends TilesCache {

	public GISDataCache() {
		super("gis_data", new FiFoCachePolicy(2592000000L), 0);
	}
	
	public GISDataCache(String suffix) {
		super("gis_data_"+suffix, new FiFoCachePolicy(2592000000L), 0);
	}
	
	public GISDataCache(String suffix, long duration) {
		super("gis_data_"+suffix, new FiFoCachePolicy(duration), 0);
	}

	/* File System Access */
	protected ArrayList<File> listFieldsRecursively(File dir)
	{
		ArrayList<File> ret = new ArrayList<File>();
		// A null result from an unreadable directory throws in the loop below.
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isDirectory())
				ret.addAll(listFieldsRecursively(file));
			else
				ret.add(file);
		}
		return ret;
	}

	@Override
	public File[] listFiles()
	{
		ArrayList<File> list = listFieldsRecursively(directory);
		File[] files = new File[list.size()];
		list.toArray(files);
		return files;
	}
	
	@Override
	public void writeFile(String filename, byte[] data) throws IOException {
		// The filename must contain "/", otherwise substring(0, -1) throws. For "a/b/c.bin" the
		// subdirectory is "a/b".
		String subdir = filename.substring(0, filename.lastIndexOf("/"));
		File directory = new File(this.directory, subdir);
		directory.mkdirs();
		super.writeFile(filename, data, true);
	}
	
}
