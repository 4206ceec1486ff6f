package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.ProxyContext;

/**
 * Rewrites the console ticket in an AcquireMksTicket answer, as {@link AcquireTicketHandler} does
 * for AcquireTicket answers.
 */
public class AcquireMKSTicketHandler extends AcquireTicketHandler {

   private static final String ACQUIRE_MKS_TICKET_RESPONSE = "AcquireMksTicketResponse";

   public AcquireMKSTicketHandler(IMksTicketHandler mksTicketHandler, ProxyContext proxyContext) {
      super(mksTicketHandler, proxyContext);
   }

   @Override
   protected String getResponseName() {
      return ACQUIRE_MKS_TICKET_RESPONSE;
   }
}
