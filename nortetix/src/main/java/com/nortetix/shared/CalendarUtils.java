package com.nortetix.shared;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarUtils {

    /**
     * Ordered from largest to smallest unit; yearsBetweenCalendars stops at the first unit that
     * differs, so reordering changes results.
     */
    private static final int [] orderedUnitsForYear = new int[] {
        Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
        Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
    };

    /**
     * Returns the number of full years that have passed between two dates.
     * @param firstDate the first date, cannot be null
     * @param secondDate the second date, cannot be null
     * @return the number of years between the two dates
     */
    public static int yearsBetweenCalendars(Calendar firstDate, Calendar secondDate) {
        // Start from the raw year difference and subtract one if the second date is earlier within
        // its year. E.g. 2003-12-20 to 2004-12-19: 1, then day difference -1, so 0.
        int result = secondDate.get(Calendar.YEAR) - firstDate.get(Calendar.YEAR);
        for (int index = 0; index < orderedUnitsForYear.length; index++) {
            int unit = orderedUnitsForYear[index];
            int difference = secondDate.get(unit) - firstDate.get(unit);
            if (difference > 0) {
                return result;
            }
            else if (difference < 0) {
                // This also applies when secondDate is earlier: 2004-03-29 to 2003-03-28 gives -1,
                // then day -1, so -2, as main() asserts.
                return result - 1;
            }
        }
        //if we are here the difference is zero
        return result;
    }

    /**
     * Sets the time of day to the first millisecond (0) of that day.
     * @param c the Calendar; will be modified in place
     */
    public static void setTimeToFirstSecondOfDay(Calendar c) {
        // HOUR_OF_DAY, not HOUR, so afternoon times also reset to midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Sets the day and time to the first day of the month and the first
     * second of that day.
     * @param cal the calendar which gets updated in place, cannot be null
     */
    public static void setTimeToFirstSecondOfMonth(Calendar cal) {
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // Year and month must be read before clear(), which wipes every field, leaving set() to
        // produce midnight on day 1.
        cal.clear();
        cal.set(year, month, 1);
    }

    public static void setTimeToLastSecondOfMonth(Calendar cal) {
        // First second of the next month minus one second; add() handles month lengths, e.g.
        // February 2004 ends 2004-02-29 23:59:59.
        setTimeToFirstSecondOfMonth(cal);
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.SECOND, -1);
    }

    public static void setTimeToLastSecondOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // Milliseconds are 0, not 999, so a later instant within that final second compares
        // greater.
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Returns the number of months between d1 and d2.
     * Every 30 days make for a month.
     * Pseudo code:
     * <pre>
     * d2 = d2 ignoring time part
     * d1 = d1 ignoring time part
     * current = d1
     * while current <=d2
     *     current += one month
     *      months++
     * current -= one month
     * months--
     * days = 0
     * while current < d2
     *     current += one day
     *     days++
     *  months += days / 30.0
     * </pre>
     * @param d1 the start date
     * @param d2 the end date
     * @return number of months between d1 and d2
     */
    public static double getDateRangeMonths(Date d1, Date d2) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d2);
        // d2 is truncated and its millis saved first because cal is then reused for d1; truncation
        // keeps time of day out of the count.
        CalendarUtils.setTimeToFirstSecondOfDay(cal);
        long d2millis = cal.getTimeInMillis();
        cal.setTime(d1);
        CalendarUtils.setTimeToFirstSecondOfDay(cal);

        double result = 0.0;
        // The loop steps one month past d2 and the next two lines back off, leaving cal at the
        // last month step not after d2. Jan 10 to Feb 28 2005: Feb 10, Mar 10, back to Feb 10,
        // result 1.
        while (cal.getTimeInMillis() <= d2millis) {
            cal.add(Calendar.MONTH, 1);
            result += 1;
        }
        cal.add(Calendar.MONTH, -1);
        result -= 1;

        int daysDifference = 0;
        while (cal.getTimeInMillis() < d2millis) {
            // DAY_OF_YEAR additions roll over year ends. In the example, Feb 10 to Feb 28 counts
            // 18 days.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            daysDifference++;
        }
        // Leftover days always count as thirtieths, whatever the month length: 18 / 30.0 = 0.6,
        // total 1.6.
        result += daysDifference / 30.0;
        return result;
    }

    /**
     * Converts a time zone offset measured in seconds into an actual {@link TimeZone time zone} object.
     * <p/>
     * A short list of common Olson names is scanned for the relevant offset first.
     * <p/>
     * If the offset does not match any from the short list of names, the scan moves on to all available time zones until a match
     * is found.
     * @param secondsOffset the offset to convert, as measured in seconds. The offset of Eastern Time would be -18000.
     * @param when if null, the method only looks at matching {@link TimeZone#getRawOffset() raw offsets} and ignores daylight
     * saving time. If non null, then daylight saving time is matched too.
     * @return the TimeZone
     * @throws IllegalArgumentException if the offset cannot be converted
     */
    public static TimeZone convertSecondOffsetIntoTimeZone(int secondsOffset, Date when) {
        final String[] shortCheckNames = new String[] {
            "GMT", "US/Eastern", "US/Central", "US/Mountain", "US/Pacific", "Asia/Tokyo", "Europe/Moscow", "Europe/Helsinki",
                "Europe/Paris", "Australia/Sydney", "Pacific/Guam"
        };

        // Common ids are tried first, so a popular zone wins over other zones sharing the same
        // offset.
        TimeZone result = checkTimeZoneIds(shortCheckNames, secondsOffset, when);
        if (result == null) {
            //look for all available pairs if search of the short list failed
            String[] ids = TimeZone.getAvailableIDs();
            // Scanned in the JVM's id order; the first matching zone is returned.
            result = checkTimeZoneIds(ids, secondsOffset, when);
        }

        if (result == null) {
            throw new IllegalArgumentException("No matching time zone for " + secondsOffset + " seconds.");
        }

        return result;
    }

    /**
     * Look through an array of time zone ids and try to match the given offset and optional date.
     * @param ids the time zone ids to check
     * @param secondsOffset the offset to match, in seconds
     * @param when If non null, the TimeZone offset must match the date too. Otherwise, this method only compares raw offsets and ignores daylight saving time.
     * @return the matching TimeZone or null if nothing was found
     */
    private static TimeZone checkTimeZoneIds(String[] ids, int secondsOffset, Date when) {
        // Real offsets, within about ±14 hours, fit easily in the int millisecond product.
        int millis = secondsOffset * 1000;

        for (String id: ids) {
            TimeZone zone = TimeZone.getTimeZone(id);
            if (when == null) {
                // Raw offset only: -18000 matches US/Eastern even in summer.
                if (zone.getRawOffset() == millis) {
                    return zone;
                }
            }
            else {
                // Includes daylight saving at that instant: -14400 on a July date matches
                // US/Eastern.
                int offset = zone.getOffset(when.getTime());
                if (offset == millis) {
                    return zone;
                }
            }
        }

        return null;
    }

    /**
     * GregorianCalendar months are zero-based here, so (2005, 0, 10) is 10 January.
     */
    public static void main(String[] args) {
        System.out.println("Starting test");
        assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2003, 11, 21)) == 0);
        assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2004, 11, 21)) == 1);
        assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2004, 11, 19)) == 0);
        assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2005, 3, 1)) == 1);
        assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2005, 2, 28)) == 0);
        assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2003, 2, 28)) == -2);

        assertion(getDateRangeMonths(new GregorianCalendar(2005, 0, 10).getTime(), new GregorianCalendar(2005, 1, 28).getTime()) == 1.6);
        assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 2, 1).getTime()) == 1.0);
        assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 2, 2).getTime()) == 1.0333333333333334);
        assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 2, 5).getTime()) == 1.1333333333333333);
        assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 1, 1).getTime()) == 0.0);
        assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 1, 2).getTime()) == 0.03333333333333333);
        assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 1, 25).getTime()) == 0.8);
        System.out.println("Completed test");
    }

    private static void assertion(boolean condition) {
        if (!condition) {
            throw new RuntimeException("Assertion failed");
        }
    }


    /**
     * Moves the given calendar back to the Sunday of its week, keeping the
     * time of day. Does nothing if the calendar is already on a Sunday.
     * @param cal the calendar which gets updated in place, cannot be null
     */
    public static void setTimeToFirstSundayOfWeek(Calendar cal) {
        /*
         * Make a first attempt, then if time went forward, it is still in the same week, so move back by a week.
         */
        long oldMillis = cal.getTimeInMillis();
        // The result depends on the calendar's first day of week; where weeks start Monday, Sunday
        // lies ahead and the time moves forward.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        if (cal.getTimeInMillis() > oldMillis) {
            // Subtracts seven days, landing on the preceding Sunday with the same time of day.
            cal.add(Calendar.WEEK_OF_MONTH, -1);
        }
    }

    public static String currentYear() {
        // A new formatter per call; the year follows the default time zone.
        return new SimpleDateFormat("yyyy").format(new Date());
    }

    public static Date addDays(Date dateFrom, int numberOfDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateFrom);
        // Negative counts go backwards; month and year roll over, in the default time zone.
        cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
        return cal.getTime();
    }

    /**
     * Sets the calendar to the first day of its year, at the first second
     * of that day.
     * @param cal the calendar which gets updated in place, cannot be null
     */
    public static void setTimeToFirstSecondOfYear(Calendar cal) {
        // January is set before setTimeToFirstSecondOfMonth reads the month; January has 31 days,
        // so keeping the old day never rolls the date into February.
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        setTimeToFirstSecondOfMonth(cal);
    }

    /**
     * Adds a unit of time to calendar and returns the calendar time in
     * a Date instance.
     * @param from the date when to start
     * @param unit Calendar unit, such as {@link Calendar#DAY_OF_MONTH} or
     * {@link Calendar#MONTH}
     * @param howMany how many units to go; can be negative
     * @return the new date
     */
    public static Date add(Date from, int unit, int howMany) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        cal.add(unit, howMany);
        return cal.getTime();
    }

    /**
     * Takes a date and a time (a date 1970 + time) and combines the two
     * into one date.
     * @param date the date with no time value
     * @param time the time with no year, month, or day value
     * @param optionalTimeZone optional time zone to use
     * @return the two together
     * @throws IllegalArgumentException if either of the assertions fail
     * @throws RuntimeException if parsing fails
     */
    public static Date dateFromIndividualParts(Date date, Time time,
        TimeZone optionalTimeZone) {
        // All three formats share the locale and optional zone, so the date and time texts can be
        // parsed back as one value.
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        DateFormat dtf = new SimpleDateFormat(
            ((SimpleDateFormat) df).toPattern() + " " + ((SimpleDateFormat) tf).toPattern());

        if (optionalTimeZone != null) {
            df.setTimeZone(optionalTimeZone);
            tf.setTimeZone(optionalTimeZone);
            dtf.setTimeZone(optionalTimeZone);
        }

        // The checks below always run.
        boolean assertionEnabled = true;
        if (assertionEnabled) {
            Calendar mainCalendar = Calendar.getInstance();
            if (optionalTimeZone != null) {
                mainCalendar.setTimeZone(optionalTimeZone);
            }
            mainCalendar.setTimeInMillis(date.getTime());
            if (mainCalendar.get(Calendar.HOUR_OF_DAY) != 0
                || mainCalendar.get(Calendar.MINUTE) != 0
                || mainCalendar.get(Calendar.SECOND) != 0)
            {
                throw new IllegalArgumentException(
                    "date should not have any time value associated with it, but was " + dtf.format(date));
            }
            // The time must fall on 1 January 1970 in the chosen zone, or the call fails.
            mainCalendar.setTime(time);
            if (mainCalendar.get(Calendar.DAY_OF_YEAR) != 1
                || mainCalendar.get(Calendar.YEAR) != 1970)
            {
                throw new IllegalArgumentException(
                    "time should not have any date value associated with it, but was " + dtf.format(time));
            }
        }

        String dateString = df.format(date);
        String timeString = tf.format(time);
        try {
            // dtf joins the date and time patterns with a space, as the texts are joined here; a
            // ParseException is rethrown unchecked.
            return dtf.parse(dateString + " " + timeString);
        }
        catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
