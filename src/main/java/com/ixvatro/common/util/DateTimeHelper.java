/*
 * Formats, parses and converts millisecond timestamps using the device's default time zone and
 * locale. Durations are rendered into resource templates with -hh-, -mm- and -ss- placeholders,
 * with hour and minute padding driven by AppConfig flags. Compact integer forms, yyyyMMdd dates
 * and HHmm times, are converted to and from timestamps. now() and the departure time read shared
 * values from GlobalDataManager, so the current time follows the stored server offset.
 */
package com.ixvatro.common.util;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeHelper {
	
	public static final int MS_PER_MIN = 60000;
	/**
	 * Multiplied as int before widening; 3,600,000 fits in an int.
	 */
	public static final long MS_PER_HOUR = MS_PER_MIN * 60;
	public static final long MS_PER_DAY = MS_PER_HOUR * 24;
	
	public static String language = "en";


	/**
	 * Packs the local date as year*10000 + month*100 + day, adding 1 because Calendar months count
	 * from zero; day 5 of month 3 in year Y gives Y0305.
	 */
	public static int getDateAsInt(long dateTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateTime);
		return calendar.get(Calendar.YEAR) * 10000 +
			(calendar.get(Calendar.MONTH)+1) * 100 + 
			calendar.get(Calendar.DAY_OF_MONTH);
	}


	/**
	 * Returns null for null or for strings shorter than ten characters; a ParseException from the
	 * second attempt propagates to the caller.
	 */
	public static Date getDateFromISO8601String(String string) throws ParseException {
		if (string == null || string.length() < 10) {
			return null;
		}

		// If neither the fifth nor the sixth character from the end is a sign, no offset is taken
		// to be present, and "+0000" makes the time parse as UTC.
		if (!(string.charAt(string.length()-5) == '+' || string.charAt(string.length()-5) == '-') &&
				!(string.charAt(string.length()-6) == '+' || string.charAt(string.length()-6) == '-')) {
			string += "+0000";
		}

		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			return format.parse(string);
		} catch (ParseException pe) {
			// we try with milliseconds
		}

		// Reached only when the form without fractional seconds failed, so a string such as
		// "...T10:00:00.123+0000" is parsed here.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		return format.parse(string);
	}


	/**
	 * Builds dd.MM.yyyy from a 1-based month, padding only day and month; day 7 and month 3 give
	 * "07.03." followed by the year unpadded.
	 */
	public static String getDateString(int year, int month, int day) {
		String ys = ""+year;
		String ms = ""+month;
		if (ms.length() < 2) {
			ms = "0"+ms;
		}

		String ds = ""+day;
		if (ds.length() < 2) {
			ds = "0"+ds;
		}

		return ds+"."+ms+"."+ys;
	}


	/**
	 * A null pattern falls back to the locale's medium date format.
	 */
	public static String getDateString(long dateTime, String pattern) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateTime);
		if (pattern != null) {
			return new SimpleDateFormat(pattern).format(calendar.getTime());
		} else {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
		}
	}
	
	/**
	 * Treats an empty pattern like null but uses the default date style rather than the explicit
	 * MEDIUM of the two-argument version.
	 */
	public static String getDateString(long dateTime, String pattern, boolean response) {
		if(pattern==null || pattern.length()==0){
			return DateFormat.getDateInstance().format(new Date(dateTime));
		}
		
		return getDateString(dateTime, pattern);
	}


	public static String getDepartureArrivalDateTime(Date date, boolean isArrival) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		
		Calendar nowCalendar = Calendar.getInstance();
		
		// "Today" means the same year and day of year as the device clock in the default time
		// zone.
		boolean isToday = calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
				&& calendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR);
		
		String dateTimeString = "";
		if(isArrival){
			dateTimeString += I18n.get("ArrivalTitle") + ":";
		} else{
			dateTimeString += I18n.get("DepartureTitle") + ":";
		}
			
		if(isToday){			
			dateTimeString += " " + I18n.get("Today");
			dateTimeString += ", " + getTimeString(date.getTime(), null);
		}
		else{
			dateTimeString += " " + getDateString(date.getTime(), null);
			dateTimeString += ", " + getTimeString(date.getTime(), null);
		}	
		
		return dateTimeString;
	}

	public static String getDurationString(long stamp1, long stamp2, boolean minLeadingZero) {
		return getDurationString(stamp2-stamp1, minLeadingZero);
	}


	public static String getDurationString(long time, boolean minLeadingZero) {
		// The template comes from the duration_format resource, so the context provider must
		// already hold a context.
		String pattern = ContextProvider.getInstance().getContext().getResources().getString(R.string.duration_format);
		return getDurationString(time, pattern, minLeadingZero);
	}


	/**
	 * For 3,725,000 ms: 62 whole minutes give 1 hour and 2 minutes, and the remaining 5,000 ms
	 * give 5 seconds.
	 */
	public static String getDurationString(long time, String pattern, boolean minLeadingZero) {
		long mins = time / MS_PER_MIN;
		long hours = mins / 60;
		mins = mins - (hours * 60);
		long sec = (time - ((hours * 60 + mins) * MS_PER_MIN)) / 1000;

		String sMin = "" + mins;

		// A one-digit minute is padded only when the AppConfig flag is set and hours will be
		// shown, so "2" becomes "02" only with hours.
		if (sMin.length() < 2 && AppConfig.getInstance().DateTime_AddLeadingZeroesToMinute && (hours > 0 || AppConfig.getInstance().DateTime_AlwaysShowHours)) {
			sMin = "0" + sMin;
		}

		Context context = ContextProvider.getInstance().getContext();
		String sHrs = hours + " " + context.getResources().getString(R.string.duration_hours);
		sMin = sMin + " " + context.getResources().getString(R.string.duration_minutes);
		String sSec = sec + " " + context.getResources().getString(R.string.duration_seconds);

		if (minLeadingZero) {
			// The index of the first space equals the number of digits, so "5 s" grows to "05 s"
			// and longer values are left as they are.
			while (sSec.indexOf(' ') < 2) {
				sSec = "0" + sSec;
			}
		}

		String dateFormat = pattern.replaceAll("-ss-", sSec);
		dateFormat = dateFormat.replaceAll("-mm-", sMin);

		// With leading zeros requested, hours are always filled in, even when they are zero, for
		// example "00 h".
		if (minLeadingZero) {
			while (sHrs.indexOf(' ') < 2) {
				sHrs = "0" + sHrs;
			}
			dateFormat = dateFormat.replaceAll("-hh-", sHrs);
		}
		if (hours > 0 || AppConfig.getInstance().DateTime_AlwaysShowHours) {
			dateFormat = dateFormat.replaceAll("-hh-", sHrs);
		}

		// Any placeholder still present after the fills, such as -hh- when hours are zero and
		// hidden, is removed. The double spaces this leaves are then collapsed and the ends
		// trimmed.
		dateFormat = dateFormat.replaceAll("-hh-", "");
		dateFormat = dateFormat.replaceAll("-mm-", "");
		dateFormat = dateFormat.replaceAll("-ss-", "");

		dateFormat = dateFormat.replaceAll("  ", " ");

		dateFormat = dateFormat.trim();

		return dateFormat;
	}


	public static String getDurationStringJustNumbers(long stamp1, long stamp2) {
		return getDurationStringJustNumbers(stamp2-stamp1);
	}

	/**
	 * Formats as HH:mm without wrapping at 24, so 25 hours give "25:00"; %02d only pads and never
	 * truncates.
	 */
	public static String getDurationStringJustNumbers(long time) {
		long mins = time / MS_PER_MIN;
		long hours = mins / 60;
		mins = mins - (hours * 60);

		String dauerString = "";
		dauerString += String.format("%02d", hours) +":";
		dauerString += String.format("%02d", mins);

		return dauerString;
	}


	/**
	 * 90 minutes with future set gives "in 1 h and 30 min". Minutes wrap at 60 only when there are
	 * hours. The result is "Now" when there are no hours and the minutes are zero or less.
	 */
	public static String getDurationStringLong(long stamp1, long stamp2, boolean future) {
		// Without future the result starts with a space, so five minutes in the past gives " 5
		// min".
		String resultString = future ? "in" : "";
		long mins = (stamp2 - stamp1) / MS_PER_MIN;
		long hours = mins / 60;

		if (hours > 0) {
			resultString += " " + hours + " h";
			if (future) {
				resultString += " " + I18n.get("and");
			}
			mins = mins % 60;
		}

		resultString += " " + mins + " min";

		if (hours <= 0 && mins <= 0){
			resultString = I18n.get("Now");
		}

		return resultString;
	}


	/**
	 * Month names come from the default locale's short months, not from the language argument. The
	 * hour is not padded, while minutes are padded to two digits.
	 */
	public static String getLocalizedDateTime(Date date, String language, boolean fullDate) {
		String format;
		if (fullDate) {
		    format = "DE".equalsIgnoreCase(language) ? "%d. %M. %y um %H:%m Uhr" : "%d %M. %y at %H:%m";
		} else {
			format = "DE".equalsIgnoreCase(language) ? "%H:%m Uhr" : "%H:%m";
		}
		String dateTime;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		DateFormatSymbols symbols = new DateFormatSymbols();
		String minutesString = String.valueOf(cal.get(Calendar.MINUTE));
		if(minutesString.length() < 2) {
			minutesString = "0"+minutesString;
		}

		// The replacements are case-sensitive, so %M (month) and %m (minutes) do not clash.
		dateTime = format.replaceAll("%d", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
		dateTime = dateTime.replaceAll("%M", symbols.getShortMonths()[cal.get(Calendar.MONTH)]);
		dateTime = dateTime.replaceAll("%y", String.valueOf(cal.get(Calendar.YEAR)));
		dateTime = dateTime.replaceAll("%H", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
		dateTime = dateTime.replaceAll("%m", minutesString);

		return dateTime;
	}


	/**
	 * -1 means "use now()". Midnight is always today's in the default zone, so a timestamp from
	 * another day gives a value below zero or above 86,399.
	 */
	public static long getSecondsSinceMidnight(long current) {
		long now = current == -1 ? DateTimeHelper.now() : current;
		Calendar midnightCal = Calendar.getInstance();
		midnightCal.set(Calendar.HOUR_OF_DAY, 0);
		midnightCal.set(Calendar.MINUTE, 0);
		midnightCal.set(Calendar.SECOND, 0);
		midnightCal.set(Calendar.MILLISECOND, 0);
		long midnightStamp = midnightCal.getTimeInMillis();
		return  (now-midnightStamp)/1000;
	}


	/**
	 * Splits yyyyMMdd and HHmm integers; for example, hm 1530 gives hour 15 and minute 30. Any
	 * exception is logged and -1 is returned.
	 */
	public static long getStamp(int ydm, int hm) {
		try	{
			return getStamp(
				ydm/10000, // yyyy
				((ydm)%10000)/100, // mm
				ydm%100 ,// dd
				hm/100 ,// hh
				hm%100); // mm
		} catch (Exception e) {
			System.out.println("Error calculating dateTime: date=" + ydm + ", time=" + hm);
			e.printStackTrace();
		}

		return -1;		
	}


	/**
	 * The month is 1-based here. The lenient default Calendar rolls over out-of-range fields, so
	 * minute 75 becomes 15 minutes into the next hour.
	 */
	public static long getStamp(int year, int month, int day, int hour, int min) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month-1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}


	/**
	 * Non-numeric input is caught and yields -1.
	 */
	public static long getStamp(String date, String hm) {
		try	{
			return getStamp(
				Integer.parseInt(date),
				Integer.parseInt(hm));
		} catch (Exception e) {
			System.out.println("Error parsing dateTime: date='" + date + "', time='" + hm + "'");			
		}

		return -1;		
	}


	public static String getTimeAndOptionalDateString(long stamp) {
		/* Handling of date
			show date together with time if it's not the same date as today
		 */
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(stamp);

		Calendar nowCalendar = Calendar.getInstance();

		boolean isToday = calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
				&& calendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR);
		if(isToday){	
			return DateTimeHelper.getTimeString(stamp, null);
		} else{
			return DateTimeHelper.getDateString(stamp, null, false) + " " + DateTimeHelper.getTimeString(stamp, null);
		}
	}


	/**
	 * Packs the local time as hour*100 + minute, so 9:05 gives 905.
	 */
	public static int getTimeAsInt(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
	}


	/**
	 * Pads with a single zero up to five characters, so "9:05" becomes "09:05".
	 */
	public static String getTimeString(long dateTime, boolean formatting, String pattern) {
		String timeStr = getTimeString(dateTime, pattern);
		if (formatting) {
			if (timeStr.length() < 5) {
				timeStr = "0" + timeStr;
			}
		}
		return timeStr;
	}


	/**
	 * The input is first turned into a string of at least four digits, which is parsed with
	 * backupFormat and re-rendered with format. For example, 615 becomes "0615", parsed with
	 * "HHmm" and formatted with "HH:mm" as "06:15". A parse failure returns "".
	 */
	public static String getTimeString(long dateTime, String format, String backupFormat) {
		String dateTimeString = "";
		if (dateTime > 2400) {
			dateTimeString = getTimeString(dateTime, "HHmm"); // a timestamp; smaller values are taken as numeric HHmm (like 615 => "0615")
		}
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			if (dateTimeString.isEmpty()) {
				dateTimeString = String.valueOf(dateTime);
			}
			while (dateTimeString.length() < 4) {
				dateTimeString = "0"+dateTimeString;
			}
			return formatter.format(new SimpleDateFormat(backupFormat).parse(dateTimeString));
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * A non-empty pattern wins. Otherwise the German locale always gets 24-hour HH:mm, and other
	 * locales use the device's time format, or the SHORT style if none is available.
	 */
	public static String getTimeString(long dateTime, String pattern) {
		if(pattern!=null && pattern.length()>0){
			return new SimpleDateFormat(pattern).format(new Date(dateTime));
		}
		else{
			// We have our own version of time formatting for germany
			if(Locale.getDefault().equals(Locale.GERMANY)){
				return new SimpleDateFormat("HH:mm").format(new Date(dateTime));
			} else	{
				java.text.DateFormat cur = android.text.format.DateFormat.getTimeFormat(ContextProvider.getInstance().getContext());
				if (cur != null) {
					return cur.format(new Date(dateTime));
				} else {
					return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(dateTime));
				}
			}
		}
	}


	/**
	 * The hour is not padded, while minutes and seconds are padded to two digits.
	 */
	public static String getTimeStringHHMMSS(long dateTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTime);
		
		String minutes = String.valueOf(cal.get(Calendar.MINUTE));
		if(minutes.length() < 2) {
			minutes = "0"+minutes;
		}

		String seconds = String.valueOf(cal.get(Calendar.SECOND));
		if(seconds.length() < 2) {
			seconds = "0"+seconds;
		}

		return cal.get(Calendar.HOUR_OF_DAY)+":"+minutes+":"+seconds;
	}
	
	public static String getTimeStringLong(long dateTime){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTime);

		String minutes = String.valueOf(cal.get(Calendar.MINUTE));
		if(minutes.length() < 2) {
			minutes = "0"+minutes;
		}

		String seconds = String.valueOf(cal.get(Calendar.SECOND));
		if(seconds.length() < 2) {
			seconds = "0"+seconds;
		}
		
		// Milliseconds are not padded, so 5 ms appears as ".5" rather than ".005".
		String millis = String.valueOf(cal.get(Calendar.MILLISECOND));

		return cal.get(Calendar.HOUR_OF_DAY)+":"+minutes+":"+seconds + "." + millis;
	}


	/**
	 * Two timestamps count as the same day when their medium date strings in the default locale
	 * and zone match.
	 */
	public static boolean isSameDay(long date1, long date2) {
		return DateTimeHelper.getDateString(date1, null).equals(DateTimeHelper.getDateString(date2, null));
	}


	/**
	 * The flag appends three zeros to the digits, which multiplies by 1000, so 1700 becomes
	 * "/Date(1700000)/".
	 */
	public static String jsonDate(long date, boolean insertTrailing0s) {
		if (insertTrailing0s) {
			return "/Date(" + date + "000)/";
		}
		return "/Date(" + date + ")/";
	}


	/**
	 * @param millis the timestamp in millis
	 * @return the timestamp in minutes
	 */
	public static long ms2min(long millis) {
		return millis/ MS_PER_MIN;
	}
	
	public static long now() {
		long timeShift = 0L;
		try {
			// A missing or non-Long value throws, including the unboxing of null; this is caught
			// and leaves the shift at 0.
			timeShift = (Long) GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference");
		} catch (Exception e) {
			// ignore
		}
		return System.currentTimeMillis()-timeShift;
	}


	public static long parseDate(String datetime) {
		return parseDate(datetime, "yyyyMMdd-HHmm");
	}


	/**
	 * A parse failure is logged and returns -1.
	 */
	public static long parseDate(String datetime, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		try {
			return formatter.parse(datetime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return -1;
		}
	}


	/**
	 * Reads the digits between the first "(" and the first ")"; a missing ")" makes substring
	 * throw.
	 */
	public static long parseJSONDate(String jsonTime) {
		int insideBrackets = jsonTime.indexOf("(")+1;
		long timestamp;
		String insideBreacketsStr = jsonTime.substring(insideBrackets, jsonTime.indexOf(")"));
		if(insideBreacketsStr.indexOf("+")> -1 || insideBreacketsStr.indexOf("-")> -1){
			String offset = insideBreacketsStr.substring(insideBreacketsStr.length()-4, insideBreacketsStr.length());
			String timeStr = insideBreacketsStr.substring(0, insideBreacketsStr.length()-5);
			
			// Only whole hours of the offset count: "+0530" gives 530 / 100 = 5 hours, so the 30
			// minutes are dropped.
			long offsetMs = (Integer.parseInt(offset) / 100) * MS_PER_HOUR;
			timestamp = Long.parseLong(timeStr);

			if(insideBreacketsStr.indexOf("+") > -1){
				timestamp = timestamp + offsetMs;
			}
			else{
				timestamp = timestamp - offsetMs;
			}
		}
		else{
			timestamp = Long.parseLong(insideBreacketsStr);
		}
		
		return timestamp;
	}
	
	
	/**
	 * Returns the shared "DateTime" value, or -1 when it has not been set.
	 */
	public static long getDateTimeInMilisForDeparture() {
		Long dMillis = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		if(dMillis != null){
			return dMillis;
		}
		else {
			return -1;
		}
	}

}
