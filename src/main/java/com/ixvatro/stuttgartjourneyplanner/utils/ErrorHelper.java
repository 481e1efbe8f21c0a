/*
 * Turns an error code into a user-facing message string: HTTP statuses are first folded into three
 * negative group codes, then a switch picks the message for those groups and for a few other
 * negative codes.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.content.Context;

import com.ixvatro.stuttgartjourneyplanner.R;

public class ErrorHelper {
	// Maps HTTP status ranges to internal error codes before choosing the message
	public static String getErrorMessage(Context context, int errorCode) {

		// Example: 404 becomes -400 and returns the 400 message; 200 and any other unlisted code,
		// such as -1, fall through to the generic server message after the switch.
		if (errorCode >= 201 && errorCode <= 399) {
			errorCode = -300;
		}
		if (errorCode >= 400 && errorCode <= 499) {
			errorCode = -400;
		}
		if (errorCode >= 500 && errorCode <= 599) {
			errorCode = -500;
		}

		switch (errorCode) {
			case -99:
				return context.getResources().getString(R.string.error_message_for_server);
			case -500:
				return context.getResources().getString(R.string.error_message_for_server_500);
			case -400:
				return context.getResources().getString(R.string.error_message_for_server_400);
			case -300:
				return context.getResources().getString(R.string.error_message_for_server_300);
			case -2:
				return context.getResources().getString(R.string.no_connection);
			case -3:
				return context.getResources().getString(R.string.error_message_for_server_timeout);
			case -4:
				return context.getResources().getString(R.string.error_message_for_server_parsing);
			case -5:
				return context.getResources().getString(R.string.error_message_for_server_exception);
		}
		return context.getResources().getString(R.string.error_message_for_server);
	}
}
