package com.ixvatro.common.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A SecretLockPreference only gives it's click event to the listener if
 * a secret key combination was clicked. 
 */
public class SecretLockPreference extends Preference {

	/**
	 * Pairs of [min, max] milliseconds allowed since the previous click. The first click (diff 0)
	 * passes, then gaps of 500–2000, 0–500 and 500–2000 ms unlock.
	 */
	private final long[] secret = new long[]{0,0,500,2000,0,500,500,2000};
	private int step = 0;
	private long lastClick = 0;
	
	private UnlockListener listener = null;
	
	public SecretLockPreference(Context context) {
		super(context);
	}
	
	public SecretLockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecretLockPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public UnlockListener getListener() {
		return listener;
	}
	
	@Override
	protected void onClick() {
		long thisClick = System.currentTimeMillis();
		
		// make sure we have at least one click before comparing click times intervals
		// and reset secret after 10 seconds of inactivity
		if(lastClick == 0 || thisClick - lastClick > 10000) {
			lastClick = thisClick;
			step = 0;
		}

		// get difference between click times
		long diff = thisClick - lastClick;
		lastClick = thisClick;
		
		// check if interval was ok
		if(secret[step] > diff || diff > secret[step+1]) {
			lastClick = 0;
			step = 0;
			if(this.listener != null) this.listener.onError();
		} else {
			// Four passing clicks reach step 8 and unlock.
			step += 2;
			if(step >= secret.length) {
				lastClick = 0;
				step = 0;
				if(this.listener != null) this.listener.onUnlocked();
			}
		}
	}

	public void setListener(UnlockListener listener) {
		this.listener = listener;
	}
	
	public interface UnlockListener {
		public void onUnlocked();
		public void onError();
	}
}
