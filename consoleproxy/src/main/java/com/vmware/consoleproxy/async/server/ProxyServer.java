/*
 * Lifecycle contract for a proxy server: start listening, later stop.
 */
package com.vmware.consoleproxy.async.server;

import java.io.IOException;

public interface ProxyServer {
    void start() throws IOException;
    void stop();
}
