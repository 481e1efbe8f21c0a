package com.ixvatro.common.open;

/**
 * Dummy class to provide access to resources.
 */
public final class R {
	public static final class drawable {
		public static final int icon = 2131231511;

		private drawable() {
		}
	}

	private R() {
	}
}
