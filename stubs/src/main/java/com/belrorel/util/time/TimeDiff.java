package com.belrorel.util.time;

import java.util.Date;

/**
 * Stand-in for the document server's TimeDiff: the time between two dates split in units.
 */
public class TimeDiff {

	private TimeDiff() {
	}

	/**
	 * The time from one date to another as days, hours, minutes, seconds and milliseconds, e.g.
	 * 1 day, 2 hours and 3.5 seconds give { 1, 2, 0, 3, 500 }. The parts are negative when the
	 * second date comes before the first.
	 */
	public static long[] getTimeDifference(Date from, Date to) {
		long diff = to.getTime() - from.getTime();
		long sign = diff < 0 ? -1 : 1;
		diff = Math.abs(diff);
		long days = diff / 86400000L;
		long hours = diff % 86400000L / 3600000L;
		long minutes = diff % 3600000L / 60000L;
		long seconds = diff % 60000L / 1000L;
		long millis = diff % 1000L;
		return new long[] { sign * days, sign * hours, sign * minutes, sign * seconds, sign * millis };
	}
}
