/*
 * Hands out pre-built objects from a fixed array in index order, keeping only a cursor:
 * acquireReusable returns the slot at the cursor and advances it, and reset rewinds it to zero so
 * the same instances are handed out again. Objects are never given back one by one; reset reclaims
 * the whole pool at once.
 */
package com.ixvatro.offline.util;

import com.ixvatro.offline.lineGraphSearch.PathElement;

public class ReusablePool {
	private String reusableClass;
	private int maxSize = -1;
	private int nextFreeIndex = 0;
	private Object[] reusableArray;
	 
	public ReusablePool(Object[] pPool, String pReusableClass) throws ReusablePoolException {
		reusableArray = pPool;
		reusableClass = pReusableClass;
		maxSize = reusableArray.length;
		for (int idx = 0; idx < maxSize; ++idx) {
			try {
				reusableArray[idx] = this.newInstance(reusableClass);	
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new ReusablePoolException("Could not create instance of class!");
			}
		}
	}

	/**
	 * Fails once the cursor reaches maxSize; with a pool of 3, the fourth call after a reset
	 * throws.
	 */
	public synchronized Object acquireReusable() throws ReusablePoolException {
		int idx = nextFreeIndex;		
		if (idx >= maxSize) {
			throw new ReusablePoolException("No more objects available!");
		}
		Object reusable = reusableArray[idx];
		nextFreeIndex = idx+1;		
		
		return reusable;
	}
	
	public int getAcquiredSize() {
		return nextFreeIndex;
	}
	
	public int getFreeSize() {
		return maxSize-nextFreeIndex;
	}
	
	public int getMaxSize() {
		return maxSize;
	}
	
	/**
	 * Only two exact class-name strings produce an object; any other name yields null, which then
	 * fills every slot without an exception.
	 */
	protected Object newInstance(String pClass) {
		if (pClass.equals("org.mdv.mobile.offline.lineGraphSearch.PathElement")) {
			return new PathElement();
		} else if (pClass.equals("java.lang.String")) {
			return new String();
		}
			
		return null;
	}
	
	public synchronized void reset() {
		nextFreeIndex = 0;
	}
	
	/**
	 * Builds a new array but leaves the cursor as it is, so after shrinking below the acquired
	 * count getFreeSize is negative.
	 */
	public void setMaxSize(int newMaxSize) throws ReusablePoolException {
		maxSize = newMaxSize;
		reusableArray = null;
		reusableArray = new Object[newMaxSize];
		for (int i = 0; i < maxSize; ++i) {
			try {
				reusableArray[i] = newInstance(reusableClass);	
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new ReusablePoolException("Could not create instance of class!");
			}
		}
	}
	
	 public class ReusablePoolException extends Exception {
		public ReusablePoolException(final String message) {
			super(message);
		}
	 }
	 
}
