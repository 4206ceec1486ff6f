package com.vmware.consoleproxy.async.impl.transfer.http.handler;

/**
 * Implementors get each (namespace, version) pair a service-versions document names.
 */
public interface IVimServiceVersionListener {
   void notifyVimVersion(String namespace, String version);
}
