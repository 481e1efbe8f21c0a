/*
 * Static lookups of per-line icon settings in AppConfig's CustomLineIcons list, matched by line
 * name ignoring case, plus factories that build a CustomLineIconView from the match.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;

import com.ixvatro.common.ui.CustomLineIconInformation;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

public class CustomLineIconHelper {

	public static CustomLineIconView getCustomLineIcon(Line line, Context context) {
		CustomLineIconView customLineIcon = new CustomLineIconView(context);
		// getCustomLineIconInformation returns null when no name matches, and setIconInformation
		// reads fields of what it gets, so this needs a configured line name.
		customLineIcon.setIconInformation(getCustomLineIconInformation(line.getName()));
		return customLineIcon;
	}

	public static CustomLineIconView getCustomLineIcon(String name, Context context) {
		CustomLineIconView customLineIcon = new CustomLineIconView(context);
		customLineIcon.setIconInformation(getCustomLineIconInformation(name));
		return customLineIcon;
	}

	public static CustomLineIconInformation getCustomLineIconInformation(String lineName) {
		// The first case-insensitive match wins, so with duplicate names the list order decides.
		for (CustomLineIconInformation information : AppConfig.getInstance().CustomLineIcons) {
			if (information.lineName.equalsIgnoreCase(lineName)) {
				return information;
			}
		}

		return null;
	}

	public static boolean hasCustomLineIconInformation(String lineName) {
		for (CustomLineIconInformation information : AppConfig.getInstance().CustomLineIcons) {
			if (information.lineName.equalsIgnoreCase(lineName)) {
				return true;
			}
		}

		return false;
	}
}
