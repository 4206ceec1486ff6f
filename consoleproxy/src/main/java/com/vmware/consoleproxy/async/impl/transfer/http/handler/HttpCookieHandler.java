package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the session cookie in the <code>Cookie</code> lines of a request and puts the value the
 * cookie handler returns in its place; other cookies and the rest of the header stay as they are.
 * The value is passed as sent, quotes included. <br/>
 * The tree does not name the session cookie: it is {@link #SESSION_COOKIE}, the cookie the
 * management server sets at login.
 */
public class HttpCookieHandler implements IRequestHandler {

   /**
    * Name of the management server's session cookie.
    */
   public static final String SESSION_COOKIE = "vim_session";

   private static final Pattern COOKIE = Pattern.compile(
            "^(Cookie:(?:[^\r\n]*;)?[ \t]*" + SESSION_COOKIE + "=)([^;\\s]*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

   private final ICookieHandler _cookieHandler;

   public HttpCookieHandler(ICookieHandler cookieHandler) {
      _cookieHandler = cookieHandler;
   }

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      replaceCookies(httpContext, COOKIE, _cookieHandler);
      return true;
   }

   /**
    * Replaces group 2 of every match of pattern in the header by what the handler returns for it.
    */
   static void replaceCookies(HttpContext httpContext, Pattern pattern, ICookieHandler handler) {
      String header = httpContext.getHttpHeader();
      Matcher matcher = pattern.matcher(header);
      if (!matcher.find()) {
         return;
      }
      StringBuffer newHeader = new StringBuffer();
      do {
         String value = handler.handleCookie(matcher.group(2));
         matcher.appendReplacement(newHeader, Matcher.quoteReplacement(matcher.group(1) + value));
      } while (matcher.find());
      matcher.appendTail(newHeader);
      httpContext.setHttpHeader(newHeader.toString());
   }
}
