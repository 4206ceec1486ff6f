package com.vmware.consoleproxy.async.impl.transfer.line.handler;

import com.vmware.consoleproxy.async.impl.transfer.AuthdContext;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.line.ILineHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.LineContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for web-socket CONNECT response handling. <br/>
 * The handle method does not modify the line; it only marks the {@link AuthdContext} as complete
 * when the connect response is found.
 *
 */
public class AuthdConnectHandler implements ILineHandler {
   private static final String CONNECT_RESPONSE = "200 Connect"; //$NON-NLS-1$
   /**
    * MULTILINE lets "^" match at the start of any line in the text, and CASE_INSENSITIVE also
    * accepts "200 connect". Any text may follow the status.
    */
   private Pattern CONNECT_PATTERN = Pattern.compile("^200 Connect *.*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

   private AuthdContext _authdContext;

   public AuthdConnectHandler(AuthdContext authdContext) {
      _authdContext = authdContext;
   }

   /**
    * Handles the CONNECT
    */
   @Override
   public boolean handleRequest(LineContext lineCtx, MatchContext matchCtx, int pos) {
      String line = lineCtx.getLine();
      Matcher matcher = getPattern().matcher(line);
      if (matcher.find()) {
         // The flag is only ever set here, never cleared. The method returns true whether or not
         // the line matched.
         _authdContext.setAuthdComplete(true);
      }
      return true;
   }

   private Pattern getPattern() {
      return CONNECT_PATTERN;
   }

}
