package com.vmware.consoleproxy.async.impl.transfer.http.handler;

/**
 * Creates a new {@link LoginByTicketHandler} per connection (a Spring service locator).
 */
public interface ILoginByTicketHandlerFactory {
   LoginByTicketHandler createLoginByTicketHandler();
}
