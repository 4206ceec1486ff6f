package com.vmware.consoleproxy.async.impl.transfer.http.handler;

/**
 * Creates a new {@link LoginByCookieHandler} per connection (a Spring service locator).
 */
public interface ILoginByCookieHandlerFactory {
   LoginByCookieHandler createLoginByCookieHandler();
}
