package com.ixvatro.common.mapGL;

/**
 * Measures how long the parts of a frame take: start and stop a numbered section, then end the
 * frame; the times of the last frame stay readable.
 */
public class ProfileRecorder {

	public static final ProfileRecorder sSingleton = new ProfileRecorder();

	private static final int SECTIONS = 4;
	private final long[] started = new long[SECTIONS];
	private final long[] running = new long[SECTIONS];
	private final long[] lastFrame = new long[SECTIONS];

	public void start(int section) {
		started[section] = System.nanoTime();
	}

	public void stop(int section) {
		running[section] += System.nanoTime() - started[section];
	}

	public void endFrame() {
		for (int i = 0; i < SECTIONS; i++) {
			lastFrame[i] = running[i];
			running[i] = 0;
		}
	}

	/** Nanoseconds the section took in the last frame. */
	public long getLastFrameTime(int section) {
		return lastFrame[section];
	}
}
