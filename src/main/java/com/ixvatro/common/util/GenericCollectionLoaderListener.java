package com.ixvatro.common.util;

import java.util.Collection;

/**
 * Callback methods for loading a collection.
 *
 */
public abstract class GenericCollectionLoaderListener {

	/**
	 * Callback method for failed item loading.
	 * 
	 * @param exception the exception that occurred
	 * @param query the query
	 * @param resourceId resource id of an error message
	 */
	public void onCollectionLoadingFailed(Exception exception, String query, int resourceId) {
	}

	/**
	 * Callback method for item loading after the loading procedure was finished.
	 * 
	 * @param items the collection of found objects
	 */
	public void onCollectionLoadingFinished(Collection<?> items) {
	}

	/**
	 * Callback method for item loading before the loading procedure was started.
	 */
	public void onCollectionLoadingStarted() {
	}
}
