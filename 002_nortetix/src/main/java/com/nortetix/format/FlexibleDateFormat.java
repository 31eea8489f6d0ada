package com.nortetix.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A DateFormat that parses dates in any of several common forms:
 * <ul>
 * <li>HTTP dates (RFC 1123), e.g. "Tue, 3 Jun 2008 11:05:30 GMT"</li>
 * <li>ISO 8601 date-times, with or without fraction and offset, e.g. "2009-10-12T17:50:30.000Z"</li>
 * <li>"yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd"</li>
 * <li>"MM/dd/yyyy" alone or followed by a time, "HH:mm:ss", "HH:mm", "hh:mm:ss a" or "hh:mm a"
 * (one-digit months, days and hours are accepted)</li>
 * </ul>
 * Forms without a zone or offset are read in this format's time zone (by default the JVM's). The text
 * must hold one whole date: leading and trailing white space is ignored, anything else fails.
 * Dates are formatted as "yyyy-MM-dd HH:mm:ss".
 */
public class FlexibleDateFormat extends DateFormat {

    private static final DateTimeFormatter[] PARSERS = {
            DateTimeFormatter.RFC_1123_DATE_TIME,
            DateTimeFormatter.ISO_DATE_TIME,
            strict("uuuu-MM-dd HH:mm:ss"),
            strict("uuuu-MM-dd"),
            strict("M/d/uuuu H:mm[:ss]"),
            strict("M/d/uuuu h:mm[:ss] a"),
            strict("M/d/uuuu"),
    };

    public FlexibleDateFormat() {
        calendar = Calendar.getInstance();
        numberFormat = NumberFormat.getIntegerInstance();
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        final String text = source.substring(pos.getIndex()).trim();
        for (DateTimeFormatter parser : PARSERS) {
            try {
                final TemporalAccessor parsed = parser.parseBest(text, ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
                final ZonedDateTime dateTime;
                if (parsed instanceof ZonedDateTime) {
                    dateTime = (ZonedDateTime) parsed;
                }
                else if (parsed instanceof LocalDateTime) {
                    dateTime = ((LocalDateTime) parsed).atZone(getTimeZone().toZoneId());
                }
                else {
                    dateTime = ((LocalDate) parsed).atStartOfDay(getTimeZone().toZoneId());
                }
                pos.setIndex(source.length());
                return Date.from(dateTime.toInstant());
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        pos.setErrorIndex(pos.getIndex());
        return null;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(getTimeZone());
        return formatter.format(date, toAppendTo, fieldPosition);
    }

    private static DateTimeFormatter strict(String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).withResolverStyle(ResolverStyle.STRICT);
    }
}
