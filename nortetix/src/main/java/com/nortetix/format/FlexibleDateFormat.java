/*
 * Parses dates by trying a fixed list of java.time formatters in order and turning the first full
 * match into a Date, while formatting always uses one SimpleDateFormat pattern. The time zone
 * inherited from DateFormat decides how parsed values without a zone become instants and how dates
 * are printed. The constructor must set calendar, because getTimeZone and setTimeZone go through
 * it.
 */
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
 * A DateFormat that parses any of the forms in PARSERS: HTTP (RFC 1123), ISO 8601, and a few local ones.
 * Forms without a zone are read in this format's time zone. Formats as "yyyy-MM-dd HH:mm:ss".
 */
public class FlexibleDateFormat extends DateFormat {

    /**
     * Order matters: the first formatter that parses the whole trimmed text wins, so RFC 1123 is
     * tried before ISO. STRICT resolving with uuuu rejects impossible dates such as 2/30 of any
     * year instead of rolling them over.
     */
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
                // parseBest tries ZonedDateTime first, then LocalDateTime, then LocalDate, so a
                // plain date yields a LocalDate and an ISO text with an offset keeps it; text left
                // unparsed throws and the next form is tried.
                final TemporalAccessor parsed = parser.parseBest(text, ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
                // The whole rest of source was consumed, so the index moves to its end; when no
                // form matches, the index is left where it was.
                pos.setIndex(source.length());
                // A LocalDateTime is placed in this format's zone, and a LocalDate becomes
                // midnight of that day in the same zone.
                return Date.from(parsed instanceof ZonedDateTime zoned ? zoned.toInstant()
                        : parsed instanceof LocalDateTime local ? local.atZone(getTimeZone().toZoneId()).toInstant()
                        : ((LocalDate) parsed).atStartOfDay(getTimeZone().toZoneId()).toInstant());
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        // Marks where parsing started as the error; DateFormat.parse(String) turns the null result
        // into a ParseException.
        pos.setErrorIndex(pos.getIndex());
        return null;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(getTimeZone());
        return formatter.format(date, toAppendTo, fieldPosition);
    }

    /**
     * The US locale fixes the AM/PM markers that the "h:mm a" form expects; STRICT makes day and
     * month ranges checked.
     */
    private static DateTimeFormatter strict(String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).withResolverStyle(ResolverStyle.STRICT);
    }
}
