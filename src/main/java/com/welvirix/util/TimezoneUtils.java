package com.welvirix.util;

import java.util.Calendar;
import java.util.TimeZone;

public class TimezoneUtils {
	
	/**
	 * Gets calendar in the device's default timezone
	 */
	public static Calendar getCalendar() {
		// Reads the default zone at each call, so a later device zone change applies to later
		// calls.
		return Calendar.getInstance(TimeZone.getDefault());
	}

}
