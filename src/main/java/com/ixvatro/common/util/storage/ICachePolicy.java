package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.List;

/**
 * Decides which files of a cache may be deleted, and is told when a file is written or read.
 */
public interface ICachePolicy {
	/**
	 * @param currentLevel a directory of the cache
	 * @return the files and directories directly inside currentLevel that may be removed
	 */
	public List<File> filesToDelete(File currentLevel);

	public void updateFile(File file);
}
