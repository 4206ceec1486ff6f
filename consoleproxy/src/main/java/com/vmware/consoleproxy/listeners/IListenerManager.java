package com.vmware.consoleproxy.listeners;

/**
 * Keeps listeners of one interface type and gives a proxy of that type that passes each call on to
 * all of them.
 *
 * @param <T> the listener interface
 */
public interface IListenerManager<T> {

    void addListener(T listener);

    void removeListener(T listener);

    /**
     * @return an object of the listener type that calls every registered listener
     */
    T getProxy();
}
