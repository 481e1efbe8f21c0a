package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ICachePolicy that implements a usual FIFO - policy.
 * 
 * 
 */
public class FiFoCachePolicy implements ICachePolicy
{
	/**
	 * when a file is save in the cache for the first time, when should it be
	 * deleted (in milliseconds)?
	 */
	public static final long DEFAULT_EXPIRATION_DURATION = 2592000000L;

	/**
	 * Couples a file with its last-modified time, read once here, so sorting compares a fixed
	 * snapshot and does not query the file system again.
	 */
	class Pair implements Comparable<Pair>
	{
		public File file;
		public long timestamp;

		public Pair(final File file)
		{
			this.file = file;
			// File.lastModified returns 0 for a missing file or on an I/O error, so such an entry
			// sorts first and counts as expired.
			timestamp = file.lastModified();
		}

		@Override
		public int compareTo(Pair another)
		{
			long at = another.timestamp;
			long tt = this.timestamp;

			// Sorts oldest first. The explicit comparison avoids casting the long difference to
			// int, which could overflow.
			return (tt < at) ? -1 : (tt == at) ? 0 : 1;
		}

	}

	/**
	 * the cache expiration time in milliseconds.
	 */
	private long cacheExpirationTime;

	/**
	 * Creates a new CachePolicy.
	 * 
	 * @param cacheExpirationTime
	 */
	public FiFoCachePolicy(long cacheExpirationTime)
	{
		super();
		this.cacheExpirationTime = cacheExpirationTime;
	}

	/**
	 * @return a list of files, which can be deleted from the directory
	 *         structure. The order of the files has no meaning but the list
	 *         should not contain any file or directory, which may not be
	 *         deleted and will not be accepted.
	 */
	@Override
	public List<File> filesToDelete(File currentLevel)
	{
		List<File> result = new ArrayList<File>();

		if(currentLevel == null || !currentLevel.exists())
			return result;

		// Directories are listed too and are judged by their own modification time.
		File[] files = currentLevel.listFiles();

		if(files == null)
			return result;

		Pair[] pairs = new Pair[files.length];

		for(int i = 0; i < files.length; i++)
			pairs[i] = new Pair(files[i]);

		// Ascending order lets the loop below stop at the first file that has not expired.
		Arrays.sort(pairs);

		// With the default of 2592000000 ms (30 days), a file last touched 31 days ago is returned
		// and one touched 29 days ago ends the scan.
		for(Pair p : pairs)
			if(p.timestamp + cacheExpirationTime < System.currentTimeMillis())
				result.add(p.file);
			// all following entries (which are sorted) cannot be older than
			// the current one and therefore there's no need to search for them.
			else
				break;

		return result;
	}

	/**
	 * @return the expiration time for any file in the cache (in milliseconds).
	 */
	public long getCacheExpirationTime()
	{
		return this.cacheExpirationTime;
	}

	/**
	 * update the files timestamp.
	 */
	@Override
	public void updateFile(File file)
	{

		if(file == null || !file.exists())
			return;

		file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * sets the &quot;standard&quot; time, after which any file in the cache
	 * shall be cleared. Standard time is in milliseconds.
	 * 
	 * @param cacheExpirationTime
	 *            the cacheExpirationTime to set
	 */
	public void setCacheExpirationTime(long cacheExpirationTime)
	{
		this.cacheExpirationTime = cacheExpirationTime;
	}
}
