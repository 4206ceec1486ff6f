/*
 * Empty marker interface; it declares no methods of its own.
 */
package com.vmware.consoleproxy.ticket.base;

public interface BaseITicketEncryption {

}
