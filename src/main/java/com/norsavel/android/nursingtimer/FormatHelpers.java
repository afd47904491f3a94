/*
 * Turns millisecond values into display text: timestamps as local date and time, and durations as
 * minutes and seconds.
 */
package com.norsavel.android.nursingtimer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FormatHelpers {
	private static String dateFormat = "MMM d, yyyy h:mm a";
	private static SimpleDateFormat sf;

	
	public static String displayTime(long time) { 
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		sf = new SimpleDateFormat(dateFormat);
	    return sf.format(c.getTime());
	}
	
	/**
	 * Drops leftover milliseconds and pads seconds to two digits: 75500 ms gives 75 s, shown as
	 * "1:15", and 5000 ms gives "0:05". Minutes never roll over into hours.
	 */
	public static String displayDurration(long ms) {
		int seconds = (int) (ms/1000);
		int min = (seconds/60);
		int sec = seconds % 60;
		if (sec < 10) {
			return Integer.toString(min) + ":0" + Integer.toString(sec);
		}
		return Integer.toString(min) + ":" + Integer.toString(sec);
	}
}
