package com.nortetix.shared;

/**
 * A function from one value to another, as used by {@link CollectionUtils}.
 */
public interface Function<In, Out> {

    Out invoke(In in);
}
