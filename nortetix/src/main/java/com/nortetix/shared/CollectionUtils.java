package com.nortetix.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Strongly-typed utils for collections.
 */
public class CollectionUtils {

    private static final Logger log = Logger.getLogger(CollectionUtils.class.getName());

    /**
     * Puts a new value into a map of sets, creating a new set if it was
     * not already in the map.
     * @param map map to insert into, cannot be null
     * @param key key to insert to
     * @param newValue new value to add to the set
     * @return true if the set did not already contain the value
     * @see #putInMultiMap(Map, Object, Object)
     */
    public static <K, V> boolean putInMultiMapSet(Map<K,Set<V>> map, K key, V newValue) {
        Set<V> set = map.get(key);
        if (set == null) {
            // Insertion order is kept, and a value already present is not added again.
            set = new LinkedHashSet<V>(); //preserve order
            map.put(key, set);
        }
        // Returns false for a duplicate; the existing set is kept.
        return set.add(newValue);
    }

    /**
     * Puts a new value into a map of lists, creating a new list if it was
     * not already in the map.
     * @param map map to insert into, cannot be null
     * @param key key to insert to
     * @param newValue new value to add to the list
     * @see #putInMultiMapSet(Map, Object, Object)
     */
    public static <K, V> void putInMultiMap(Map<K,List<V>> map, K key, V newValue) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(newValue);
    }


    /**
     * Increases the counter under the given key.
     * @param countingMap a map from keys to integers; it cannot contain nulls
     * @param key key to index the map
     * @param incrementBy positive or negative increment
     * @return the new value for this key
     */
    public static <E> int incrementCountingMap(Map<E,Integer> countingMap, E key, int incrementBy) {
        Integer oldCount = countingMap.get(key);
        if (oldCount == null) {
            // A missing key counts as zero, so the first call stores incrementBy itself:
            // increments 2 then -3 yield 2, then -1.
            countingMap.put(key, incrementBy);
            return incrementBy;
        }
        else {
            // Plain int addition; a value past Integer.MAX_VALUE wraps to negative.
            int newValue = oldCount + incrementBy;
            countingMap.put(key, newValue);
            return newValue;
        }
    }

    /**
     * Given n (n&gt;0) {@link List}s of same size, do a parallel sort by the
     * first list, using the given optional {@link Comparator} to compare elements.
     * <p/>
     * For example, given three lists like this:
     * <pre>
     *     l1: 3 1 2
     *     l2: a b c
     *     l3: x y z
     * </pre>
     * this method sorts by the first list, resulting in:
     * <pre>
     *     l1: 1 2 3
     *     l2: b c a
     *     l3: y z x
     * </pre>
     *
     * The lists are modified in place, like {@link Collections#sort} does.
     *
     * @param comparator optional {@link Comparator comparator}
     * @param inputs n (n&gt;0) lists holding elements which need to be sorted in
     * parallel. If one of the lists has a different number of elements than the
     * first list, an {@link IllegalArgumentException} is thrown.
     */
    public static void sort(@Nullable final Comparator comparator, List<?>... inputs) {
        // At least one list is required; inputs[0] throws on an empty argument list.
        ListIterator[] iterators = new ListIterator[inputs.length];
        int inputSize = inputs[0].size();
        for (int i = 0; i < iterators.length; i++) {
            // Sizes are all checked before anything is modified, so a mismatch leaves every list
            // unchanged.
            if (inputs[i].size() != inputSize) {
                throw new IllegalArgumentException(
                    "All lists must contain the same number of elements, but the first list has " + inputSize +
                    " elements and the current list does not: " + inputs[i]);
            }
            iterators[i] = inputs[i].listIterator();
        }

        //write content of list into rows
        ArrayList<Object[]> rows = new ArrayList<Object[]>(inputs[0].size());
        // Each row holds the i-th element of every list, so sorting rows by column 0 keeps
        // matching elements together.
        while (iterators[0].hasNext()) {
            Object[] row = new Object[iterators.length];
            for (int i = 0; i < iterators.length; i++) {
                row[i] = iterators[i].next();
            }
            rows.add(row);
        }

        //sort the rows
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                if (comparator == null) {
                    // Without a comparator, first-list elements must be non-null and Comparable,
                    // or this throws.
                    return ((Comparable)o1[0]).compareTo(o2[0]);
                }
                else {
                    return comparator.compare(o1[0], o2[0]);
                }
            }
        });

        //write the rows back into the lists
        iterators = new ListIterator[inputs.length];
        for (int i = 0; i < iterators.length; i++) {
            // Fresh iterators rewrite the lists in place, so every list must support
            // ListIterator.set; a list that refuses throws after earlier lists were already
            // rewritten.
            iterators[i] = inputs[i].listIterator();
        }

        for (Object[] row : rows) {
            for (int i = 0; i < iterators.length; i++) {
                ListIterator listIterator = iterators[i];
                listIterator.next();
                listIterator.set(row[i]);
            }
        }
    }

    /**
     * Returns the last element of the list.
     * @param list list to ask
     * @return the last element, never null
     * @throws IllegalArgumentException if the list is empty
     */
    @NotNull
    public static <E> E last(List<E> list) {
        if (list.isEmpty()) {
            throw new IllegalArgumentException("List is empty");
        }
        else {
            return list.get(list.size() - 1);
        }
    }

    /**
     * Returns the last element of the list, or the given value when the list is empty.
     * @param list list to ask
     * @param valueWhenEmpty the value returned when the list is empty, can be null
     * @return the last element, or valueWhenEmpty when the list is empty
     */
    public static <E> E last(List<E> list, @Nullable E valueWhenEmpty) {
        if (list.isEmpty()) {
            return valueWhenEmpty;
        }
        else {
            return list.get(list.size() - 1);
        }
    }

    /**
     * Adds all given elements to the given collection.
     * <p/>
     * This method does the same thing as Java's {@link Collections#addAll}, but it returns the first parameter, which is
     * convenient for expressions.
     * @param collection the collection to add to, cannot be null
     * @param elements the elements to add, cannot be null
     * @param <T> the type of elements
     * @return the first parameter
     */
    public static <T> Collection<T> addAll(Collection<T> collection, T... elements) {
        // Fails if the collection cannot be modified.
        Collections.addAll(collection, elements);
        return collection;
    }

    public static <E> ArrayList<E> newArrayList(E ... object) {
        // Returns a growable ArrayList, unlike Arrays.asList, which is fixed-size.
        ArrayList<E> result = new ArrayList<E>();
        Collections.addAll(result, object);
        return result;
    }

    /**
     * Transforms a list into another list of the same size by applying a function to every input list element.
     * @param input the input list, cannot be null
     * @param function the function which maps every input list element to the corresponding output element
     * @return the output list
     * @see #filter
     */
    public static <In, Out> List<Out> transform(List<In> input, Function<In, Out> function) {
        // Output keeps input order and size; null results from the function are kept.
        List<Out> result = new ArrayList<Out>(input.size());
        for (In in : input) {
            result.add(function.invoke(in));
        }
        return result;
    }

    /**
     * Return the filtered collection.
     * @param input the collection to filter, cannot be null
     * @param filter the filtering function which decides what to put into the output list
     * @return the filtered list of the same type as the input
     * @see #transform
     */
    public static <E> List<E> filter(Collection<E> input, Function<E,Boolean> filter) {
        List<E> result = new ArrayList<E>(input.size());
        for (E e : input) {
            Boolean filterResult = filter.invoke(e);
            // Unboxing means a null result from the filter throws NullPointerException.
            if (filterResult) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Creates an index map from values under keys using a function.
     * @param input the values to index
     * @param function the function which maps each value to its key; if the result of the function is null, then the key
     * will not be added to the index map (a warning will be logged)
     * @return the index map from keys to values
     * @throws IllegalStateException if two values yield the same key
     */
    public static <K,V> Map<K,V> indexBy(Collection<V> input, Function<V,K> function) {
        // HashMap, so the index keeps no input order.
        Map<K,V> result = new HashMap<K, V>(input.size());
        for (V v : input) {
            K key = function.invoke(v);
            if (key == null) {
                // Values with a null key are skipped with a warning rather than failing the whole
                // index.
                log.log(Level.WARNING, "null index key for " + v + ", will not be added to index");
            }
            else {
                V oldValue = result.put(key, v);
                // The second value under a key throws; the partly built map is discarded with the
                // exception.
                if (oldValue != null) {
                    throw new IllegalStateException("Duplicate index key " + key + " in " + v);
                }
            }
        }
        return result;
    }
}
