package com.ixvatro.common.util;

/**
 * Progress of a longer task: started, progress steps, and the end with its outcome.
 */
public interface IGenericProgressListener {
	public void onStarted();

	public void onProgress(long progress, long max);

	public void onFinished(boolean success, String message);
}
