package com.vmware.consoleproxy.async.impl.transfer.http.handler;

/**
 * Creates a new {@link WebsocketRequestHandler} per connection (a Spring service locator).
 */
public interface IWebsocketRequestHandlerFactory {
   WebsocketRequestHandler createWebsocketRequestHandler();
}
