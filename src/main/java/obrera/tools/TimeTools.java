package obrera.tools;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Contains some Time/Date handling routines for the system.
 * Dates are handled as ints in format YYYYMMDD, times as ints in
 * format HHMMSSmmm (hour * 10000000 + minute * 100000 + second * 1000
 * + millisecond) in 24h format, and datetime as one long with the
 * date in the upper and the time in the lower 32 bits.
 * IMPORTANT: Time format is always 24 hours.*/

public class TimeTools {

	/** Index of year when datum is a int array
	 * representing [year(int), month(int), day(int) ] */
	public static final int IDX_DYEAR = 0;
	/** Index of month in datum array which is an
	 * int array representing [year(int), month(int), day(int) ] */
	public static final int IDX_DMONTH = 1;
	/** Index of date in datum array which is an
	 * int array representing [year(int), month(int), day(int) ] */
	public static final int IDX_DDAY = 2;

	/** Magnitude of hours in int representation of time */
	public static final int HOUR_SCALE = 10000000;
	/** Magnitude of minutes in int representation of time */
	public static final int MINUTE_SCALE = 100000;
	/** Magnitude of seconds in int representation of time */
	public static final int SECOND_SCALE = 1000;
	private static final int YEAR_SCALE = 10000;
	private static final int MONTH_SCALE = 100;
	private static final int TIME_HHMM_SCALE = 100;


	private TimeTools() {
	}

	/** Sets date and time to the same long
	 * @param date date
	 * @param time time
	 * @return date time*/
	public static long dateTimeToLong(int date, int time) {
		// The date goes into the upper 32 bits and the time is added into the lower 32. A
		// HHMMSSmmm time is at most 235959999, which fits below 2^31, so the addition never
		// carries into the date part. For example, (20020214L << 32) + 134500000 keeps both values
		// intact.
		return ((long) date << 32) + time;
	}



	/** Compute date difference
	 * @param src source
	 * @param des destination
	 * @return Difference in days*/
	public static int getDateDiff(int src, int des) {
		// Splits YYYYMMDD by the scales. For example, 20020214 gives 2002, 2 and 14. The digits
		// are passed to Calendar.set as they stand.
		int src_years = src / YEAR_SCALE;
		int base = src_years * YEAR_SCALE;
		int rest = src - base;
		int src_months = rest / MONTH_SCALE;
		base = src_months * MONTH_SCALE;
		int src_dates = rest - base;
		int des_years = des / YEAR_SCALE;
		base = des_years * YEAR_SCALE;
		rest = des - base;
		int des_months = rest / MONTH_SCALE;
		base = des_months * MONTH_SCALE;
		int des_dates = rest - base;

		Calendar source = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		// clear() zeroes the hour, minute, second and millisecond fields, so only the date fields
		// set below count. Without it, both calendars would carry the current time of day.
		source.clear();
		target.clear();
		// Month in calendar starts from 0
		source.set(src_years, src_months, src_dates);
		target.set(des_years, des_months, des_dates);

		long s = source.getTimeInMillis();
		long d = target.getTimeInMillis();
		// Takes the absolute value, so the result does not depend on argument order and is never
		// negative.
		if (s > d)
			s -= d;
		else
			s = d - s;
		// 86400000 is the number of milliseconds in a day. Integer division drops any partial day.
		int days = (int) (s / 86400000);
		return days;
	}

	/** Compute datetime difference
	 * @param srcdt source datetime
	 * @param desdt destination datetime
	 * @return Difference in seconds*/
	public static int getSecDiff(long srcdt, long desdt) {
		// Unpacks the date from the upper 32 bits and the time from the lower 32 bits, as packed
		// by dateTimeToLong.
		int src = (int)(srcdt >> 32);
		int des = (int)(desdt >> 32);
		int srct = (int)(srcdt & 0xffffffffL);
		int dest = (int)(desdt & 0xffffffffL);
		int src_years = src / YEAR_SCALE;
		int base = src_years * YEAR_SCALE;
		int rest = src - base;
		int src_months = rest / MONTH_SCALE;
		base = src_months * MONTH_SCALE;

		int src_dates = rest - base;
		int src_hours = srct / HOUR_SCALE;
		base = src_hours * HOUR_SCALE;
		rest = srct - base;
		int src_minutes = rest / MINUTE_SCALE;
		base = src_minutes * MINUTE_SCALE;
		// Milliseconds are discarded, so the difference is in whole seconds only.
		int src_seconds = (rest - base) / SECOND_SCALE;

		int des_years = des / YEAR_SCALE;
		base = des_years * YEAR_SCALE;
		rest = des - base;
		int des_months = rest / MONTH_SCALE;
		base = des_months * MONTH_SCALE;
		int des_dates = rest - base;

		int des_hours = dest / HOUR_SCALE;
		base = des_hours * HOUR_SCALE;
		rest = dest - base;
		int des_minutes = rest / MINUTE_SCALE;
		base = des_minutes * MINUTE_SCALE;
		int des_seconds = (rest - base) / SECOND_SCALE;

		Calendar source = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		source.clear();
		target.clear();
		source.set(src_years, src_months, src_dates, src_hours, 
			src_minutes, src_seconds);
		target.set(des_years, des_months, des_dates, des_hours, 
			des_minutes, des_seconds);

		long s = source.getTimeInMillis();
		long d = target.getTimeInMillis();

		// The difference is signed, source minus destination, so it is positive when the source is
		// later. This differs from getDateDiff, which always returns a non-negative value.
		s -= d;
		int secs = (int) (s / 1000);
		return secs;
	}

	/** Add seconds to date time
	 * @param srcdt source datetime
	 * @param secstoadd Number of seconds to add
	 * @return The added date time*/
	public static long addSecsToLong(long srcdt, int secstoadd) {
		Calendar source = longToCalendar(srcdt);
		long mt = source.getTimeInMillis();
		// The cast to long comes before the multiply, so a large secstoadd cannot overflow int
		// arithmetic.
		mt += (long) secstoadd * 1000;
		source.setTimeInMillis(mt);
		int time = getTimeInt(source);
		int date = getDateInt(source);
		return dateTimeToLong(date, time);
	}

	/** Creates a Calendar object based on internal datetime
	 * @param srcdt source datetime
	 * @return The calendar object representing date time*/
	public static Calendar longToCalendar(long srcdt) {
		// dateArrFromLong already returns a zero-based month, which Calendar.set expects.
		int dates[] = dateArrFromLong(srcdt);
		int src_years = dates[TimeTools.IDX_DYEAR];
		int src_months = dates[TimeTools.IDX_DMONTH];
		int src_dates = dates[TimeTools.IDX_DDAY];

		int times[] = timeArrFromLong(srcdt);
		int src_hours = times[0];
		int src_minutes = times[1];
		int src_seconds = times[2];
		int src_mseconds = times[3];

		Calendar source = Calendar.getInstance();
		source.clear();
		source.set(src_years, src_months, src_dates, src_hours, 
			src_minutes, src_seconds);
		// The six-argument set has no millisecond field, so milliseconds are set separately.
		source.set(Calendar.MILLISECOND, src_mseconds);
		return source;
	}

	/** Format the date as a int in format YYYYMMDD
	 * @return current date as int in format YYYYMMDD*/
	public static int getDateInt() {
		Calendar rightNow = Calendar.getInstance();
		return getDateInt(rightNow);
	}

	/**
	 * MONTH is zero-based, so 1 is added to get back to MM. For example, MONTH 1 on day 14 of 2002
	 * gives 2002*10000 + 2*100 + 14 = 20020214.
	 */
	private static int getDateInt(Calendar rightNow) {
		return rightNow.get(Calendar.YEAR) * YEAR_SCALE
			+ (rightNow.get(Calendar.MONTH) + 1) * MONTH_SCALE
			+ rightNow.get(Calendar.DATE);
	}

	/** Format the current time as a int in format HHMMSSmmm
	 * @return current time as int*/
	public static int getTimeInt() {
		Calendar rightNow = Calendar.getInstance();
		return getTimeInt(rightNow);
	}

	/** Strips the milliseconds from a time, giving format HHMMSS
	 * @param time time
	 * @return time without milliseconds*/
	public static int getTimeWithoutMilliseconds(int time) {
		// Drops the last three digits. For example, 134512250 becomes 134512.
		return (time / 1000);
	}

	/** Converts seconds to milliseconds
	 * @param sec seconds
	 * @return milliseconds*/
	public static double secondsToMilliseconds(double sec) {
		return (sec * 1000);
	}

	/** returns the current year
	 * @return current year*/
	public static int getCurrentYear() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}

	/** Get age from date of birth
	 * @param dateOfBirth date of birth
	 * @return age*/
	public static int getAge(int dateOfBirth) {
		int today = getDateInt();
		// The year difference sits above 10000 in the subtraction. When today's MMDD is below the
		// birth MMDD, the low digits borrow one year. For example, a 24-year gap with the birthday
		// still ahead gives 239xxx / 10000 = 23, so the result counts completed years.
		int age = (today - dateOfBirth) / 10000;
		return age;
	}

	/** Return difference in months from today
	 * @param birth YYYYMMDD
	 * @return difference in months from today*/
	public static int getAgeInMonths(int birth) {
		int today = getDateInt();

		int years = (today / 10000) - (birth / 10000);
		// Only the MM digits are compared; the day of the month is ignored. A negative month
		// difference borrows a year. For example, a 24-year gap with a month difference of -3
		// gives 23*12 + 9 = 285.
		int months = (today % 10000 / 100) - (birth % 10000 / 100);
		if (months < 0) {
			--years;
			months += 12;
		}
		return years * 12 + months;
	}

	private static int getTimeInt(Calendar rightNow) {
		// HOUR runs from 0 to 11, and AM_PM tells the two halves apart. Adding 12 for PM gives 0
		// to 23, so noon is 12 and midnight is 0.
		int pm = (rightNow.get(Calendar.AM_PM) == Calendar.PM) ? 12 : 0;
		return (rightNow.get(Calendar.HOUR) + pm) * HOUR_SCALE
			+ rightNow.get(Calendar.MINUTE) * MINUTE_SCALE
			+ rightNow.get(Calendar.SECOND) * SECOND_SCALE
			+rightNow.get(Calendar.MILLISECOND);
	}

	/** Format the current time as a int in format HHMM
	 * @return current time as int in format HHMM*/
	public static int getTimeHHMM() {
		Calendar rightNow = Calendar.getInstance();
		int pm = (rightNow.get(Calendar.AM_PM) == Calendar.PM) ? 12 : 0;
		int hour = (rightNow.get(Calendar.HOUR) + pm);
		int minute = rightNow.get(Calendar.MINUTE);
		// For example, 14:05 gives 100*14 + 5 = 1405.
		return TIME_HHMM_SCALE * hour + minute;
	}

	/** Returns calendar based on internal date
	 * @param date an integer in format YYYYMMDD
	 * @return corresponding calendar */
	public static Calendar getCalendar(int date) {
		int year = date / 10000;
		date -= (year * 10000);
		int month = date / 100;
		int day = date - (month * 100);

		month--; //month start from 0

		GregorianCalendar gc = new GregorianCalendar(
			year,
			month,
			day,
			0,
			0,
			0);
		return gc;
	}

	/**
	 * Shared across all calls. The short formats use the default locale as it is when the class is
	 * initialised.
	 */
	private static DateFormat m_DateInstance   
		= DateFormat.getDateInstance(DateFormat.SHORT);
	private static DateFormat m_TimeInstance   
		= DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Only the time fields are ever overwritten by formatTime. The date fields keep the day the
	 * class was initialised.
	 */
	private static Calendar m_Calendar = Calendar.getInstance();

	/** Formats a given date string according to users preferences
	 * @param date date
	 * @return Formated date string.*/
	public static String formatDate(int date) {
		int year = date / 10000;
		date -= (year * 10000);
		int month = date / 100;
		int day = date - (month * 100);

		month--; //month start from 0

		GregorianCalendar gc = new GregorianCalendar(
			year,
			month,
			day,
			0,
			0,
			0);
		Date d = gc.getTime();
		return m_DateInstance.format(d);
	}

	/** Formats a given time string according to users preferences.
	 * Note: Uses 12/24 formatting also depending in the user locale.
	 * @param time time
	 * @return Formated time string.*/
	public static String formatTime(int time) {
		int hour = time / 10000000;
		time -= (hour * 10000000);
		int ampm = 0;
		// Converts to Calendar's 12-hour fields. Hours 13 to 23 become 1 to 11 with the PM flag.
		if (hour > 12) {
			hour -= 12;
			ampm = 1;
		}

		int minute = time / 100000;
		time -= (minute * 100000);

		int second = time / 1000;
		time -= (second * 1000);

		int millisec = time;

		m_Calendar.set(Calendar.HOUR, hour);
		m_Calendar.set(Calendar.AM_PM, ampm);
		m_Calendar.set(Calendar.MINUTE, minute);
		m_Calendar.set(Calendar.SECOND, second);
		m_Calendar.set(Calendar.MILLISECOND, millisec);

		Date d = m_Calendar.getTime();
		return m_TimeInstance.format(d);
	}

	/** Converts String date format into int values
	 * @param strDate - YYYYMMDD
	 * @return (int[] - [years, months, days])*/
	public static int[] dateToIntArr(String strDate)
		throws NumberFormatException {
		int len = strDate.length();
		// At least 8 characters are required, and anything after the eighth is ignored. Non-digits
		// make parseInt throw NumberFormatException. The month returned here is 1-based, unlike
		// the month from dateArrFromLong.
		if (strDate.length() < 8) {
			throw new NumberFormatException(
				"Invalid date string, length=" + len);
		}

		int iarr[] = new int[3];
		iarr[0] = Integer.parseInt(strDate.substring(0, 4));
		iarr[1] = Integer.parseInt(strDate.substring(4, 6));
		iarr[2] = Integer.parseInt(strDate.substring(6, 8));
		return iarr;
	}

	/** Formats the current system time for debug purposes
	 * @return current system time*/
	public static String getDebugTimeString() {
		Calendar rightNow = Calendar.getInstance();
		int pm = (rightNow.get(Calendar.AM_PM) == Calendar.PM) ? 12 : 0;
		String strHour = Integer.toString(rightNow.get(Calendar.HOUR) + pm);
		String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
		String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));
		String strMS = Integer.toString(rightNow.get(Calendar.MILLISECOND));
		// Fields are not zero-padded. For example, 9:05:03.007 prints as 9:5:3:7.
		return new String(strHour + ":" + strMinute + ":" + strSecond + ":" + strMS);
	}


	/** Formats a given date string according to users prefrences
	 * @param strDate Date string to format
	 * @return Formated date string*/
	public static String formatDate(String strDate) {
		int year, month, day;
		// Null or short input returns "0" rather than throwing.
		if (strDate == null || strDate.length() < 8) {
			return "0";
		}

		year = subStringToInt(strDate, 0, 4);
		// subStringToInt takes a begin index and a length, not an end index. The month is made
		// zero-based for GregorianCalendar.
		month = subStringToInt(strDate, 4, 2) - 1;
		day = subStringToInt(strDate, 6, 2);

		GregorianCalendar gc = new GregorianCalendar(
			year,
			month,
			day,
			0,
			0,
			0);
		Date date = gc.getTime();
		return m_DateInstance.format(date);
	}

	public static int subStringToInt(String str, int nBeg, int nLen) {
		// substring is outside the try, so an out-of-range index still throws.
		String ss = str.substring(nBeg, nBeg + nLen);
		int nVal = 0;
		try {
			// Any parse failure yields 0.
			nVal = Integer.parseInt(ss);
		}
		catch (Exception e) {
		}
		return nVal;
	}

	/** Extract hour from long datetime
	 * @param datetime current date time
	 * @return Hour*/
	public static int hoursFromLong(long datetime) {
		int time = (int)(datetime & 0xffffffffL);
		int hour = time / 10000000;
		time -= (hour * 10000000);
		if (m_Calendar.getActualMaximum(Calendar.HOUR_OF_DAY) < 23) {
			if (hour > 12)
				hour -= 12;
		}
		return hour;
	}

	/** Extract minutes from long datetime
	 * @param datetime current date time
	 * @return Minutes*/
	public static int minutesFromLong(long datetime) {
		int time = (int)(datetime & 0xffffffffL);
		int hour = time / 10000000;
		time -= (hour * 10000000);
		int minute = time / 100000;
		return minute;
	}

	/**
	 * Returns [hour, minute, second, millisecond], decoded from the lower 32 bits.
	 */
	public static int[] timeArrFromLong(long datetime) {
		int time = (int)(datetime & 0xffffffffL);
		int hour = time / 10000000;
		time -= (hour * 10000000);

		int minute = time / 100000;
		time -= (minute * 100000);

		int second = time / 1000;
		time -= (second * 1000);

		int msecond = time;

		int[] times = new int[4];
		times[0] = hour;
		times[1] = minute;
		times[2] = second;
		times[3] = msecond;

		return times;
	}


	public static int[] dateArrFromLong(long datetime) {
		int src = (int)(datetime >> 32);
		int src_years = src / YEAR_SCALE;
		int base = src_years * TimeTools.YEAR_SCALE;
		int rest = src - base;
		int src_months = rest / MONTH_SCALE;

		base = src_months * MONTH_SCALE;
		int src_dates = rest - base;

		int[] times = new int[3];
		times[TimeTools.IDX_DYEAR] = src_years ;
		// The month is returned zero-based so it can go straight into Calendar.set.
		times[TimeTools.IDX_DMONTH] = src_months - 1;
		times[TimeTools.IDX_DDAY] = src_dates;

		return times;
	}

	

	/** Formats a given date and time string according to users preferences
	 * @param datetime date and time
	 * @param separator separator
	 * @return Formated date & time string.*/
	public static String formatDateTime(long datetime, String separator) {
		// Goes through Calendar, then rebuilds the date and time ints before formatting each part
		// with the shared formats.
		Calendar source = longToCalendar(datetime);
		int date = getDateInt(source);
		int time = getTimeInt(source);
		return formatDate(date) + separator
			+ formatTime(time);
	}


	public static void main(String[] args) {
		String str = TimeTools.formatDate("20020214");
		System.out.println(str);
		int date = TimeTools.getDateInt();
		System.out.println(date);
		System.out.println(TimeTools.formatDate(date));
		int time = TimeTools.getTimeInt();
		System.out.println(time);
		System.out.println(TimeTools.formatTime(time));
		System.out.println(TimeTools.getTimeHHMM());
	}
}
