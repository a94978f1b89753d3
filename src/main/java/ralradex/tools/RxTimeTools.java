/*
 * Mostly forwards to TimeTools. The methods that build a value from a Calendar (current date and
 * time, adding seconds) convert its fields themselves with dateOf and timeOf. Reading one Calendar
 * keeps date and time from the same instant, whereas separate getDateInt and getTimeInt calls
 * could straddle midnight.
 */
package ralradex.tools;

import java.text.DateFormat;
import java.util.Calendar;

import obrera.tools.TimeTools;

/**
 * Date and time helpers of the client. Formats are those of obrera.tools.TimeTools, which does
 * the work: dates are ints yyyymmdd, times ints HHMMSSmmm, and a date time is one long with the
 * date in the upper and the time in the lower 32 bits.
 */
public class RxTimeTools
{
	private RxTimeTools()
	{
	}

	public static int getDateInt()
	{
		return TimeTools.getDateInt();
	}

	public static int getTimeInt()
	{
		return TimeTools.getTimeInt();
	}

	public static int getCurrentYear()
	{
		return TimeTools.getCurrentYear();
	}

	public static RxDateTime getRxDateTime()
	{
		Calendar now = Calendar.getInstance();
		return new RxDateTime(dateOf(now), timeOf(now));
	}

	/** The current date and time, formatted as formatDateTime does. */
	public static String getDateTimeString()
	{
		RxDateTime now = getRxDateTime();
		return formatDateTime(dateTimeToLong(now.m_Date, now.m_Time), " ");
	}

	/** The current date and time as digits yyyymmddHHMMSSmmm, usable as a unique id. */
	public static String getTimeStamp()
	{
		RxDateTime now = getRxDateTime();
		// Zero padding keeps the id at 17 digits: 09:05:00.000 is 90500000 and becomes
		// "090500000".
		return String.format("%08d%09d", now.m_Date, now.m_Time);
	}

	public static String formatDate(int date)
	{
		return TimeTools.formatDate(date);
	}

	public static String formatTime(int time)
	{
		return TimeTools.formatTime(time);
	}

	/** The time with seconds, in the medium time format of the locale. */
	public static String formatTimeWithSecs(int time)
	{
		// Today's date only completes the date time the formatter needs; the output shows just the
		// time in the default locale, such as 2:05:09 PM in a US locale.
		Calendar cal = TimeTools.longToCalendar(dateTimeToLong(getDateInt(), time));
		return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(cal.getTime());
	}

	public static String formatDateTime(long dateTime, String separator)
	{
		return TimeTools.formatDateTime(dateTime, separator);
	}

	public static long dateTimeToLong(int date, int time)
	{
		return TimeTools.dateTimeToLong(date, time);
	}

	/** [hour, minute, second, millisecond] of a date time. */
	public static int[] timeArrFromLong(long dateTime)
	{
		return TimeTools.timeArrFromLong(dateTime);
	}

	/** Days between two dates, never negative. */
	public static int getDateDiff(int date1, int date2)
	{
		return TimeTools.getDateDiff(date1, date2);
	}

	/** Whole seconds from the second date time to the first (positive when the first is later). */
	public static int getSecDiff(long dateTime1, long dateTime2)
	{
		return TimeTools.getSecDiff(dateTime1, dateTime2);
	}

	/** The date time moved by the seconds (fractions to the millisecond). */
	public static long addSecsToLong(long dateTime, double secs)
	{
		Calendar cal = TimeTools.longToCalendar(dateTime);
		// Rounds to the millisecond, so 1.2345 s adds 1235 ms. Calendar carries any overflow into
		// minutes, hours and days, and negative secs move the time back.
		cal.setTimeInMillis(cal.getTimeInMillis() + Math.round(secs * 1000));
		return dateTimeToLong(dateOf(cal), timeOf(cal));
	}

	/** The date time moved by the hours, minutes and seconds. */
	public static long addToDateTime(long dateTime, int hours, int minutes, int secs)
	{
		// Doubles avoid int overflow for large hour counts; 1 h 30 m 15 s adds 5415 s.
		return addSecsToLong(dateTime, hours * 3600.0 + minutes * 60.0 + secs);
	}

	private static int dateOf(Calendar cal)
	{
		// Calendar.MONTH is zero-based, hence the +1: March 5 gives year*10000 + 305.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	private static int timeOf(Calendar cal)
	{
		// With the HHMMSSmmm scales, 14:05:09.250 gives 140509250.
		return cal.get(Calendar.HOUR_OF_DAY) * TimeTools.HOUR_SCALE + cal.get(Calendar.MINUTE) * TimeTools.MINUTE_SCALE
				+ cal.get(Calendar.SECOND) * TimeTools.SECOND_SCALE + cal.get(Calendar.MILLISECOND);
	}
}
