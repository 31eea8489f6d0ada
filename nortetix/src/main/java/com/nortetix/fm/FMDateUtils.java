package com.nortetix.fm;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Converts between FileMaker date, time and timestamp numbers and Java milliseconds and java.sql
 * types, applying a time zone offset where a value is local wall time.
 */
public class FMDateUtils
{
   /**
    * 62135596800 / 86400 = 719162 days, one less than FM_DATE_EPOCH, so date numbers count Jan 1
    * year 1 as day 1 while timestamp seconds start from 0.
    */
   private static final long FM_TIMESTAMP_EPOCH = 62135596800L; //seconds between Jan 1 year 1 and the Java epoch -- FM timestamps are seconds since Jan 1 year 1
   private static final int FM_DATE_EPOCH = 719163; //FM date number of the Java epoch (Jan 1 1970)

   public static long fmTimestampNumberToMilliseconds(long fmTimestamp)
   {
      return fmTimestampNumberToMilliseconds(fmTimestamp, TimeZone.getDefault()); //if no timezone info is provided, we will assume that the JVM default timezone is the one to use
   }

   /**
    * The offset depends on the instant, which is not known until converted. Example: a zone at
    * UTC+1 at the epoch and UTC+2 in summer: the first pass subtracts 3600 s, and if that lands in
    * summer the second pass subtracts 7200 s. A wall time inside a skipped or repeated hour can
    * resolve either way.
    */
   public static long fmTimestampNumberToMilliseconds(long fmTimestamp, TimeZone timeZone)
   {

      //First compute a preliminary date using the offset at the epoch, then redo the conversion with the offset that applies at that date.

      int offsetMs = -1 * timeZone.getOffset(0); // Get the time relative to the zero ms offset
      int offsetSeconds = offsetMs / 1000;

      long tempAdjustedFmTimestamp = fmTimestamp + offsetSeconds; //adjusted because we're not sure yet what amount to adjust by
      long intermediateFmToJavaTimestamp = (tempAdjustedFmTimestamp - FM_TIMESTAMP_EPOCH) * 1000L;
      Date preliminaryDate = new Date(intermediateFmToJavaTimestamp);

      int adjustedOffsetMs = -1 * timeZone.getOffset(preliminaryDate.getTime());
      int adjustedOffsetSeconds = adjustedOffsetMs / 1000;

      long adjustedFmTimestamp = fmTimestamp + adjustedOffsetSeconds;
      long javaTimestamp = (adjustedFmTimestamp - FM_TIMESTAMP_EPOCH) * 1000; //seconds since the Java epoch, converted to milliseconds

      return javaTimestamp;
   }

   public static long millisecondsToFMTimestamp(long javaSqlTimestamp)
   {
      return millisecondsToFMTimestamp(javaSqlTimestamp, TimeZone.getDefault());
   }

   public static long millisecondsToFMTimestamp(long javaSqlTimestamp, TimeZone timeZone)
   {
      //Convert milliseconds to a FileMaker timestamp number in the given time zone
      int offsetMs = -1 * timeZone.getOffset(javaSqlTimestamp); //get the adjustment to add to the current time value in order to get our time in relation to the zero offset, rather than to our local one.
      int offsetSeconds = offsetMs / 1000;
      // Integer division truncates toward zero, so sub-second parts are dropped, and instants
      // before 1970 move toward the epoch.
      return (javaSqlTimestamp / 1000) - offsetSeconds + FM_TIMESTAMP_EPOCH;
   }

   public static java.sql.Date fmDateNumberToSqlDate(int fmDate)
   {
      //Dates are computed relative to UTC
      GregorianCalendar calendar = new GregorianCalendar();
      // UTC has no daylight saving shifts, so every added day is exactly 86,400,000 ms. For
      // example, fmDate 719164 gives 86,400,000 ms (Jan 2 1970 UTC).
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(0L);
      int daysSinceFmEpoch = fmDate - FM_DATE_EPOCH;
      calendar.add(Calendar.DATE, daysSinceFmEpoch); //add the number of days represented by the FM date
      return new java.sql.Date(calendar.getTimeInMillis());

   }

   public static int sqlDateToFMDate(java.sql.Date javaSqlDate)
   {
      //Assume that the millis, hours, minutes, etc are zero so we can convert the timestamp to days. Rounding to
      //the nearest day takes midnight UTC, as fmDateNumberToSqlDate makes it, and local midnight, as JDBC makes it
      int backToDaysSinceEpoch = (int)Math.floorDiv(javaSqlDate.getTime() + 43200000L, 86400000L); // 60*60*24*1000 =86,400,000L
      return backToDaysSinceEpoch + FM_DATE_EPOCH;
   }

   public static Time fmTimeNumberToSqlTime(double fmTime)
   {
      return fmTimeNumberToSqlTime(fmTime, TimeZone.getDefault());
   }

   private static Time fmTimeNumberToSqlTime(double fmTime /* seconds */, TimeZone timeZone)
   {
      //The offset at the epoch is used; daylight saving time is not taken into account.

      int milliseconds = (int)(fmTime * 1000d);
      // Example: in a zone whose offset at the epoch is -5 h, 9:00 (32,400 s) becomes 50,400,000
      // ms, which is 14:00 UTC and displays as 9:00 local.
      milliseconds -= timeZone.getOffset(0); //this is the correct time plus Utc offset, we want to remove that so we have Utc time
      return new Time(milliseconds);
   }

   public static double sqlTimeToFMTime(Time javaSqlTime) /* seconds */
   {
      return sqlTimeToFMTime(javaSqlTime, TimeZone.getDefault());
   }

   public static double sqlTimeToFMTime(Time javaSqlTime, TimeZone destinationTimeZone) /* seconds */
   {
      int offsetMs = destinationTimeZone.getOffset(0);//get value to convert UTC to local
      // This inverts fmTimeNumberToSqlTime with the same epoch offset. A Time on a day other than
      // Jan 1 1970 gives more than 86,400 seconds.
      return (javaSqlTime.getTime() + offsetMs) / 1000d; //FM time values are the number of seconds since midnight
   }

   /**
    * Each pattern parses a prefix of the string and ignores trailing text, so the most specific
    * pattern is tried first; the date-only pattern would accept a full timestamp and drop its
    * time. A 24-hour time with seconds fails the first pattern, and the second pattern then drops
    * the seconds. Parsing uses the JVM default zone and locale. New formatters are made on each
    * call because SimpleDateFormat holds parse state. A ParseException from the last pattern
    * propagates.
    */
   public static GregorianCalendar getGregorianCalendarForFMDate(String fmDate) throws ParseException
   {
      SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
      SimpleDateFormat dateFormatterTwo = new SimpleDateFormat("MM/dd/yyyy HH:mm");
      SimpleDateFormat dateFormatterThree = new SimpleDateFormat("MM/dd/yyyy");

      java.util.Date result;

      try
      {
         result = dateFormatter.parse(fmDate); //timestamp with seconds
      } catch (ParseException e)
      {
         try
         {
            result = dateFormatterTwo.parse(fmDate); //timestamp without seconds
         } catch (ParseException ex)
         {
            result = dateFormatterThree.parse(fmDate); //date only
         }
      }


      GregorianCalendar dateGC = new GregorianCalendar();
      dateGC.setTimeInMillis(result.getTime());
      return dateGC;
   }


}
