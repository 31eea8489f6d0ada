package com.nortetix.shared;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * String helpers.
 */
public class StringUtils {

    /** The platform line separator. */
    public static final String CR = System.getProperty("line.separator");

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Joins the string values of the elements (null elements as "null"), in iteration order.
     */
    public static String join(Collection<?> elements, String delimiter) {
        return join(elements.stream(), delimiter);
    }

    public static String join(Object[] elements, String delimiter) {
        return join(Arrays.stream(elements), delimiter);
    }

    public static String join(Stream<?> elements, String delimiter) {
        return elements.map(String::valueOf).collect(Collectors.joining(delimiter));
    }

    /**
     * @return how often the literal text pattern occurs in s, counting occurrences that do not overlap
     */
    public static int patternCount(String s, String pattern) {
        int count = 0;
        int index = s.indexOf(pattern);
        while (index != -1) {
            count++;
            index = s.indexOf(pattern, index + pattern.length());
        }
        return count;
    }
}
