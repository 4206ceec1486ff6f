package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

/**
 * Implementors are told each time a complete HTTP message has been parsed.
 */
public interface IHttpRequestListener {
   void notifyRequest(HttpContext httpContext);
}
