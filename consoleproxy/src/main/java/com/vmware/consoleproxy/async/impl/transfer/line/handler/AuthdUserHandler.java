package com.vmware.consoleproxy.async.impl.transfer.line.handler;

import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.line.ILineHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.LineContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches the USER line of the request. The line is not modified and the user is not stored.
 * 
 */
public class AuthdUserHandler implements ILineHandler {
   public static final String USER = "USER"; //$NON-NLS-1$
   /**
    * MULTILINE and CASE_INSENSITIVE let "user ..." match at the start of any line.
    */
   private Pattern USER_PATTERN = Pattern.compile("^USER *(.*) *$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

   /**
    * Handles the USER.
    */

   @Override
   public boolean handleRequest(LineContext lineCtx, MatchContext matchCtx, int pos) {
      String line = lineCtx.getLine();
      Matcher matcher = getPattern().matcher(line);
      if (matcher.find()) {
         String fullMatch = matcher.group();
         String user = matcher.group(1);
      }
      // Always returns true, so the following handlers in the chain run whether or not the line
      // matched.
      return true;
   }

   private Pattern getPattern() {
      return USER_PATTERN;
   }
}
