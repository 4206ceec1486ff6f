package com.vmware.consoleproxy.async.impl.transfer.http.handler;

/**
 * Implementors get the value of a session cookie and return the value to put in its place.
 */
public interface ICookieHandler {
   String handleCookie(String cookie);
}
