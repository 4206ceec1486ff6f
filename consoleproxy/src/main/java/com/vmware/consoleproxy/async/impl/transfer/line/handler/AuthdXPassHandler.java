package com.vmware.consoleproxy.async.impl.transfer.line.handler;

import com.vmware.consoleproxy.async.impl.transfer.AuthdContext;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.line.ILineHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.LineContext;
import com.vmware.consoleproxy.data.mks.Mangler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for web-socket XPAS handling. It is responsible for handshake between client and
 * server. <br/>
 * The XPAS <passwd> is modified accordingly.
 * 
 */
public class AuthdXPassHandler implements ILineHandler {
   private static final String XPAS = "XPAS"; //$NON-NLS-1$
   private Pattern XPAS_PATTERN = Pattern.compile("^XPAS *.*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

   /**
    * A single Mangler instance is shared by every handler of this class.
    */
   private static final Mangler _mangler = new Mangler();

   private static final String CNX_KEY = "InSeCuRe"; //$NON-NLS-1$
   private AuthdContext _authdContext;

   public AuthdXPassHandler(AuthdContext authdContext) {
      _authdContext = authdContext;
   }

   /**
    * Handles the XPAS line. Generates new <passwd> based on user and mangler. The new generated
    * text is set to the {@link LineContext}.
    */
   @Override
   public boolean handleRequest(LineContext lineCtx, MatchContext matchCtx, int pos) {
      String line = lineCtx.getLine();
      Matcher matcher = getPattern().matcher(line);
      if (matcher.find()) {
         String user = _authdContext.getUser();
         // The replacement depends only on the user held in the AuthdContext and on CNX_KEY. The
         // password sent in the original line is ignored, so the user must be stored in the
         // context before this line arrives.
         String newPass = _mangler.mangle(user, CNX_KEY);
         String newLine = XPAS + " " + newPass;
         // The entire line is replaced, not just the password.
         lineCtx.setLine(newLine);
      }
      return true;
   }

   private Pattern getPattern() {
      return XPAS_PATTERN;
   }
}
