package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.Messages;

/**
 * Answers the service-versions request of a client that has not logged in yet: the request line
 * is the one the proxy itself sends as version probe (<code>REQUEST_LOGIN_1</code>); the answer is
 * the document of <code>RESPONSE_LOGIN_1_1</code>/<code>RESPONSE_LOGIN_1_2</code>.
 */
public class LoginVimServiceVersionsHandler extends ARequestToResponseHandler {

   private static final String REQUEST = Messages.getString("REQUEST_LOGIN_1"); //$NON-NLS-1$
   private static final String RESPONSE_HEADER = Messages.getString("RESPONSE_LOGIN_1_1"); //$NON-NLS-1$
   private static final String RESPONSE_BODY = Messages.getString("RESPONSE_LOGIN_1_2"); //$NON-NLS-1$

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
