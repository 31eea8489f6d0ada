/*
 * Offers a null-tolerant emptiness test, joining of collections, arrays or streams with a
 * delimiter, and counting of a literal substring.
 */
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

    public static final String CR = System.lineSeparator();

    public static boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    public static String join(Collection<?> elements, String delimiter) {
        return join(elements.stream(), delimiter);
    }

    public static String join(Object[] elements, String delimiter) {
        return join(Arrays.stream(elements), delimiter);
    }

    public static String join(Stream<?> elements, String delimiter) {
        // Each element goes through String.valueOf, so a null element appears as the text null.
        return elements.map(String::valueOf).collect(Collectors.joining(delimiter));
    }

    /** @return how often the literal text occurs in s, without overlaps */
    public static int patternCount(String s, String pattern) {
        int count = 0;
        // Each search resumes just past the previous match, so patternCount("aaaa", "aa") finds
        // index 0, then 2, and returns 2, not 3.
        for (int index = s.indexOf(pattern); index != -1; index = s.indexOf(pattern, index + pattern.length())) {
            count++;
        }
        return count;
    }
}
