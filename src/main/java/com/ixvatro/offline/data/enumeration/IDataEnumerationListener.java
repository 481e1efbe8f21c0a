package com.ixvatro.offline.data.enumeration;

/**
 * Receives the items of a {@link DataEnumerator}.
 */
public interface IDataEnumerationListener {

	void onNextEnumerationItem(DataEnumerator enumerator, Object item);

	void onEnumerationFinished(DataEnumerator enumerator);
}
