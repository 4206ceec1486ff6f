/* Stand-in for the outside library com.vmware.ssdc.util (maker's utilities): Pair. */
package com.vmware.ssdc.util;

/**
 * Immutable pair of two values.
 */
public class Pair<A, B> {

    private final A _first;
    private final B _second;

    public Pair(A first, B second) {
        _first = first;
        _second = second;
    }

    public A getFirst() {
        return _first;
    }

    public B getSecond() {
        return _second;
    }
}
