package com.vmware.consoleproxy.data.common;

/**
 * Two values kept together; neither is checked for null.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class Pair<F, S> {
    private final F _first;
    private final S _second;

    public Pair(F first, S second) {
        _first = first;
        _second = second;
    }

    public F getFirst() {
        return _first;
    }

    public S getSecond() {
        return _second;
    }
}
