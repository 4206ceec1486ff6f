package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.http.security.VimRequestContext;

/**
 * Implementors are told about every API operation a client calls, before it is forwarded.
 */
public interface IMOFunctionListener {
   void notifyOperation(VimRequestContext vimRequestContext);
}
