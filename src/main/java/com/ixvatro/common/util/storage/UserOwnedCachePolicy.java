package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * This policy fits for all caches owned by an user: nothing will be automatic
 * deleted.
 * 
 * 
 * 
 */
public class UserOwnedCachePolicy implements ICachePolicy
{
	/**
	 * Files owned by an user need NOT be removed...
	 */
	@Override
	public List<File> filesToDelete(File currentLevel)
	{
		// An empty list makes cleanCache delete nothing.
		return Collections.emptyList();
	}

	/**
	 * Timestamps stay untouched because expiry is never checked.
	 */
	@Override
	public void updateFile(File file)
	{
	}
}
