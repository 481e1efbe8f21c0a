package com.ixvatro.common.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Process-wide holder of the Context that classes without their own Context use, e.g. for
 * resources. Activities and services set it when they start.
 */
public class ContextProvider {
	private static ContextProvider instance = null;

	private Context context = null;

	public static synchronized ContextProvider getInstance() {
		if (instance == null)
			instance = new ContextProvider();

		return instance;
	}

	public Context getContext() {
		return context;
	}

	public Resources getResources() {
		return context.getResources();
	}

	public boolean hasContext() {
		return context != null;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
