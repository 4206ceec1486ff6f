package com.vmware.consoleproxy.async.impl.ssl;

import com.vmware.consoleproxy.async.impl.BufferContext;

/**
 * Owner of the application (plain text) buffers of a secure channel.
 */
public interface ApplicationBufferHandler {

    BufferContext getReadBuffer();

    BufferContext getWriteBuffer();
}
