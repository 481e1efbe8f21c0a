package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.efa.basic.Odv;

/**
 * Lets an app draw its own map icons (AppConfig.Map_IconCustomizer).
 */
public interface MapIconCustomizer {
	/**
	 * @return the icon of the vehicle at the given position, or null for the default icon
	 */
	public Bitmap generateVelocIcon(Odv vehicle, Context context);
}
