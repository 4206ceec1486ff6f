package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.Messages;

/**
 * Answers the <code>RetrieveServiceContent</code> call of a client that has not logged in yet
 * (<code>REQUEST_LOGIN_2</code>) with the service content of
 * <code>RESPONSE_LOGIN_2_1</code>/<code>RESPONSE_LOGIN_2_2</code>; its session manager is the one
 * the replayed login (<code>PROXY_REQUEST_LOGIN_3_2</code>) names.
 */
public class LoginRetriveServiceContentHandler extends ARequestToResponseHandler {

   private static final String REQUEST = Messages.getString("REQUEST_LOGIN_2"); //$NON-NLS-1$
   private static final String RESPONSE_HEADER = Messages.getString("RESPONSE_LOGIN_2_1"); //$NON-NLS-1$
   private static final String RESPONSE_BODY = Messages.getString("RESPONSE_LOGIN_2_2"); //$NON-NLS-1$

   @Override
   protected String getRequestSubstring() {
      return REQUEST;
   }

   @Override
   protected String getResponseBody() {
      return RESPONSE_BODY;
   }

   @Override
   protected String getResponseHeader() {
      return RESPONSE_HEADER;
   }
}
