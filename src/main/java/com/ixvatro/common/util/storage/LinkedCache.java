package com.ixvatro.common.util.storage;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * This kind of cache handles linked entries to specified owners.<br>
 * <br>
 * Each owner has a list of files which are linked to it;<br>
 * On leting an owner forget about a certain file the file is deleted <i>iff</i>
 * all other entities have forgotten a link to this file as well.
 * <p>
 * Please note that in order to use this class you'll have to make sure that
 * every files that will be added to this cache has an explicit and distinct
 * name; Otherwise there may be unwanted synchronization of the last access
 * timestamp.<br />
 * Also, this cache will not delete expired files which are still linked!<br />
 * it may be useful to range this kind of cache using
 * {@link ICache#setOwnership(int)} so the CacheManager will not delete
 * expired files nor will it remove the cache if asked to.
 * 
 * 
 * 
 */
public class LinkedCache extends TilesCache {
	private static final String LOG_TAG = "LinkedCache";

	private static final String META_FILENAME = "meta_data";

	/**
	 * Maps a file name to the keys linked to it, joined by SEPARATOR. For example, "a/b" means
	 * keys a and b hold the file. A missing or empty value makes the file an orphan. After each
	 * change the map is written to meta_data as its toString() text.
	 */
	MetaHashMap fileSystemLinks = new MetaHashMap();

	/**
	 * Keys must not contain "/", otherwise one key would be read back as several links.
	 */
	private final String SEPARATOR = "/";

	/**
	 * Specialized hashmap for {@link LinkedCache} as they may be huge and the
	 * conversion needs to be efficient.
	 * 
	 * 
	 */
	public class MetaHashMap extends ConcurrentHashMap<String, String> {

		/**
		 * Converts the hashmap into a byte-representation of it.
		 * 
		 * @return a byte-representation of the corresponding hash map
		 */
		public byte[] toByte() {

			// Layout: the entry count, then each key and value as modified UTF-8 after the
			// ObjectOutputStream header. fromByte reads the same layout. On IOException an empty
			// array is returned.
			ObjectOutputStream out;
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

				out = new ObjectOutputStream(byteOut);

				out.writeInt(this.size());

				Iterator<Entry<String, String>> iterator = entrySet().iterator();

				while(iterator.hasNext()) {
					Entry<String, String> next = iterator.next();

					out.writeUTF(next.getKey());
					out.writeUTF(next.getValue());
				}

				out.flush();

				return byteOut.toByteArray();

			} catch(IOException e) {
				e.printStackTrace();
			}

			return new byte[0];
		}

		/**
		 * Converts the byte-representation to a concrete hashmap and replaces
		 * any existing entries. !!! does NOT clear this hashmap!
		 * 
		 * @param bytes
		 */
		public void fromByte(byte[] bytes) {
			ByteArrayInputStream byteStream;
			try {
				byteStream = new ByteArrayInputStream(bytes);

				ObjectInputStream in = new ObjectInputStream(byteStream);

				// Every exception is caught, so entries read before a failure stay in the map and
				// the rest are dropped.
				int size = in.readInt();

				for(int i = 0; i < size; i++)
					this.put(in.readUTF(), in.readUTF());

			} catch(Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Fills the hashmap from the bytes of its toString() representation.
		 * 
		 * @param bytes
		 */
		public void fromString(byte[] bytes) {

			// Parses AbstractMap.toString text with the platform default charset. "{x=a/b, y=c}"
			// splits into ["", "x", "a/b", "y", "c"], and the leading empty element is why pairs
			// start at index 1. "{}" yields no entries. Names and keys must not contain braces,
			// '=', ',' or spaces.
			String str = new String(bytes);

			String[] split = Pattern.compile("[\\{\\}\\=\\, ]++").split(str);

			for(int i = 1; i < split.length; i += 2)
				this.put(split[i], split[i + 1]);
		}

	}

	/**
	 * Creates a LinkedCache with a FIFO caching policy owned by the user.
	 * 
	 * @param cacheDirectoryPart
	 */
	public LinkedCache(String cacheDirectoryPart) {
		// User ownership keeps the CacheManager from removing the cache, though the FIFO policy
		// still names expired files.
		super(cacheDirectoryPart, new FiFoCachePolicy(FiFoCachePolicy.DEFAULT_EXPIRATION_DURATION), OWNERSHIP_USER);
	}

	/**
	 * Removes all orphanes and expired files. This method will load all files
	 * of the current level in the cache (as no timestamps are stored!)<br>
	 * all directories, which are empty and haven't been modified for more than
	 * cacheExpirationTime milliseconds will be removed as well.
	 * <p>
	 * Any empty directory before this Time wont be removed as it may belong to
	 * other entities' cached files at the moment.
	 */
	@Override
	public synchronized void cleanCache() {

		if(directory == null)
			return;

		// Candidates come from the root level only. File.delete removes a directory only when it
		// is empty.
		List<File> current = policy.filesToDelete(directory);

		Log.v(LOG_TAG, "##possible canditates: " + current.size());

		int deleted = 0;
		// remove any orphane from the filesystem
		// only files without links are deleted
		for(File f : current) {
			String string = fileSystemLinks.get(f.getName());
			// An empty link list counts as no link, so the file is an orphan.
			if(string == null || string.length() == 0) {
				fileSystemLinks.remove(f.getName());
				f.delete();
				deleted++;
			}
		}
		Log.v(LOG_TAG, "##deleted files: " + deleted);

		try {
			// meta_data has no entry of its own, so it is deleted here once expired. This write
			// restores it while links remain. With an empty map nothing is written.
			if(!fileSystemLinks.isEmpty())
				super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());

		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear() {
		if(directory == null)
			return;

		// Only root-level entries are deleted. File.delete leaves non-empty directories. The link
		// map is emptied with them.
		File[] files = directory.listFiles();
		if(files != null) {
			for(File f : files)
				f.delete();
		}
		fileSystemLinks.clear();
	}

	/**
	 * Does nothing, so cleaning that ignores timestamps never touches linked files.
	 */
	@Override
	public void forceCleanCache() {
	}

	public MetaHashMap getFileSystemLinks() {
		return fileSystemLinks;
	}

	/**
	 * Normally this should not be necessary...
	 * 
	 * @param filename
	 * @param key
	 * @return true, if the given filename is linked to the given key.
	 */
	public boolean hasLink(final String filename, String key) {

		String string = fileSystemLinks.get(filename);

		if(string == null)
			return false;

		// Keys must match exactly; a key that is only a prefix of another does not count.
		for(String s : string.split(SEPARATOR)) {
			if(s.equals(key))
				return true;
		}

		return false;
	}

	/**
	 * The files must have been write before via
	 * {@link #writeFile(String, String, byte[])}.
	 * 
	 * @param key
	 * @param files
	 *            filenames
	 * @throws IOException
	 */
	public void increaseLinkCount(String key, Set<String> files) throws IOException {
		// Updates the map for every file first and writes meta_data once at the end, not once per
		// file.
		Log.d(LOG_TAG, "LinkedCache#increaseLinkCount...");

		long t1 = SystemClock.elapsedRealtime();

		Iterator<String> iterator = files.iterator();

		while(iterator.hasNext()) {
			String filename = iterator.next();

			increaseLinkCountNonPersistent(key, filename);
		}

		Log.v(LOG_TAG, "write meta file...");
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
		Log.v(LOG_TAG, "write meta file...");

		long t2 = SystemClock.elapsedRealtime();

		Log.d("BENCHMARK", "LinkedMapTilesCache#increaseLinkCount(Set) took" + (t2 - t1) + "#set: " + files.size());

		Log.d(LOG_TAG, "LinkedCache#increaseLinkCount done");
	}

	/**
	 * The file must have been write before via
	 * {@link #writeFile(String, String, byte[])}.
	 * 
	 * @param key
	 * @param filename
	 * @throws IOException
	 */
	public void increaseLinkCount(String key, String filename) throws IOException {
		Log.d(LOG_TAG, "Increasing link id: " + key + " filename: " + filename);

		increaseLinkCountNonPersistent(key, filename);

		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}

	/**
	 * only updates the hashmap.
	 * 
	 * @param key
	 * @param filename
	 */
	protected void increaseLinkCountNonPersistent(String key, String filename) {
		// Duplicate keys are ignored. "a/b" plus key c gives "a/b/c", while "a/b" plus key b stays
		// "a/b". The file itself is not checked.
		String timestamp = fileSystemLinks.get(filename);

		if(timestamp != null) {
			String[] split = timestamp.split(SEPARATOR);

			// if the key is already in the meta data, just ignore
			boolean found = false;
			for(int i = 0; i < split.length; i++) {
				if(split[i].equals(key)) {
					found = true;
					break;
				}
			}

			if(found)
				key = timestamp;
			else
				key = timestamp + SEPARATOR + key;
		}

		fileSystemLinks.put(filename, key);

	}

	/**
	 * Removes any link to any file in the file system which was linked with the
	 * given key.<br>
	 * Files without any remaining link are deleted.
	 * 
	 * @param key
	 * @throws IOException
	 */
	public void removeAllFiles(String key) throws IOException {
		long t = System.currentTimeMillis();

		Log.d(LOG_TAG, "Removing all files of id: " + key);

		String tmp;

		StringBuffer sb = new StringBuffer();

		// ConcurrentHashMap iterators are weakly consistent, so put and remove during this loop
		// throw no ConcurrentModificationException.
		for(Map.Entry<String, String> entry : fileSystemLinks.entrySet()) {
			tmp = entry.getValue();

			// get all ids, which is linked with the current file
			String[] split = tmp.split(SEPARATOR);

			// remove the current key.
			for(int i = 0; i < split.length; i++)
				if(split[i].equals(key))
					split[i] = null;

			// build a first new entry, which might be empty.
			sb.delete(0, sb.length());
			for(String s : split)
				if(s != null)
					sb.append(s).append(SEPARATOR);

			tmp = sb.toString();

			// Value "a/k/b" with key k becomes "a/b/", then trimmed to "a/b". Value "k" leaves an
			// empty string, so the entry and the file are removed.
			if(tmp.length() > 0) {
				if(tmp.endsWith(SEPARATOR))
					tmp = tmp.substring(0, tmp.length() - 1);

				fileSystemLinks.put(entry.getKey(), tmp);
			} else {
				fileSystemLinks.remove(entry.getKey());
				super.removeFile(entry.getKey());
				super.removeFileFromDirStructure(entry.getKey());
			}
		}

		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());

		Log.d("BENCHMARK", "LinkedMapTilesCache#removeAllFiles took: " + (System.currentTimeMillis() - t));

	}

	/**
	 * Removes the link between the key and the filename; the file is deleted
	 * when no link remains.
	 * 
	 * @param key
	 * @param filename
	 * @throws IOException
	 */
	public void removeFile(String key, String filename) throws IOException {

		// A name without links is still deleted from its tile location. Every occurrence of key is
		// dropped, not just one.
		String tmp = fileSystemLinks.get(filename);

		if(tmp == null) {
			super.removeFileFromDirStructure(filename);
		} else {
			String[] split = tmp.split(SEPARATOR);

			tmp = "";

			for(String s : split)
				if(!s.equals(key))
					tmp += s + SEPARATOR;

			if(tmp.endsWith(SEPARATOR))
				tmp = tmp.substring(0, tmp.length() - 1);

			if(tmp.length() == 0) {
				super.removeFileFromDirStructure(filename);
				fileSystemLinks.remove(filename);
			} else {
				fileSystemLinks.put(filename, tmp);
			}

		}

		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());

	}

	@Override
	public void setRootDirectory(File rootDirectory) {
		super.setRootDirectory(rootDirectory);

		try {
			// Must run after super.setRootDirectory, because loading resolves against the new
			// directory. loadFile returns null when directory is null or the file is missing.
			// fromString merges into the map and never clears it.
			byte[] loadFile = super.loadFile(META_FILENAME);

			if(loadFile != null)
				fileSystemLinks.fromString(loadFile);

		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This also may be dangerous when the content keeps unchanged: use
	 * {@link #increaseLinkCount(String, String)} instead. This method will
	 * alwas re-write the meta data!
	 * 
	 * @throws IOException
	 */
	public void writeFile(String key, String filename, byte[] bytes) throws IOException {
		// Appends the key without a duplicate check. Writing twice with key a gives "a/a", and
		// removeFile(a, …) then drops both.
		writeFile(filename, bytes);

		String tmp = fileSystemLinks.get(filename);

		if(tmp != null)
			key = tmp + SEPARATOR + key;

		fileSystemLinks.put(filename, key);

		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}
}
