/*
 * Checks CalendarUtils and CollectionUtils with small fixed inputs. The calendar cases move a date
 * back to the Sunday of its week and join a date with a time of day. The collection cases sort one
 * list by the keys of another, and build maps and lists through functions.
 */
package com.nortetix.shared;

import java.sql.Time;
import java.util.*;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SharedUtilsTest {

    @Test
    void dateHelpers() {
        // main throws if one of its own checks fails
        CalendarUtils.main(new String[0]);
        // a Thursday in a week that starts on Monday: the Sunday before, not the one after
        final Calendar cal = new GregorianCalendar(2005, 1, 10, 15, 4, 5);
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // 10 Feb 2005 was a Thursday; it moves back four days to Sunday the 6th and keeps its time
        // of day, even though this calendar's week starts on Monday.
        CalendarUtils.setTimeToFirstSundayOfWeek(cal);
        assertEquals(new GregorianCalendar(2005, 1, 6, 15, 4, 5).getTime(), cal.getTime());

        final Time time = new Time(new GregorianCalendar(1970, 0, 1, 15, 4, 5).getTimeInMillis());
        // The day comes from the midnight date and the hour, minute and second from the Time,
        // whose own day is 1 Jan 1970.
        assertEquals(new GregorianCalendar(2005, 0, 10, 15, 4, 5).getTime(),
                CalendarUtils.dateFromIndividualParts(new GregorianCalendar(2005, 0, 10).getTime(), time, null));
        // A date that already holds a time of day, here noon, is refused.
        assertThrows(IllegalArgumentException.class,
                () -> CalendarUtils.dateFromIndividualParts(new GregorianCalendar(2005, 0, 10, 12, 0).getTime(), time, null));
    }

    @Test
    void collectionUtils() {
        final List<Integer> keys = CollectionUtils.newArrayList(3, 1, 2);
        final List<String> letters = CollectionUtils.newArrayList("a", "b", "c");
        // letters is reordered in step with keys in ascending key order: 3 carries a, 1 carries b,
        // 2 carries c, giving b, c, a.
        CollectionUtils.sort(null, keys, letters);
        assertEquals(List.of("b", "c", "a"), letters);

        // a null key is left out; a duplicate key fails
        assertEquals(Map.of('b', "b"), CollectionUtils.indexBy(List.of("b", "c"), s -> s.equals("c") ? null : s.charAt(0)));
        assertThrows(IllegalStateException.class, () -> CollectionUtils.indexBy(List.of("ab", "ac"), s -> s.charAt(0)));
        assertEquals(List.of(2, 1), CollectionUtils.transform(List.of("ab", "c"), String::length));
        assertEquals(List.of("ab"), CollectionUtils.filter(List.of("ab", "c"), s -> s.length() > 1));
    }
}
