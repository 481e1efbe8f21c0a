package com.ixvatro.common.http;

/**
 * Runnable with a priority, used to order tasks in a priority queue.
 *
 */
public abstract class PriorityRunnable implements Runnable {
	
	/**
	 * Smaller numbers mean higher priority because the queue orders by ascending value.
	 */
	public static final int PRIORITY_LOW = 100;
	public static final int PRIORITY_NORMAL = 50;
	public static final int PRIORITY_HIGH = 0;

	// fields ----------------------------------------------------------------

	protected Integer priority;
	
	public PriorityRunnable () {
		priority = PRIORITY_NORMAL;
	}

	// getters/setters -------------------------------------------------------

	public Integer getPriority() {
		return priority;
	}
	
	public void setPriority (int priority) {
		this.priority = priority;
	}
	
}
