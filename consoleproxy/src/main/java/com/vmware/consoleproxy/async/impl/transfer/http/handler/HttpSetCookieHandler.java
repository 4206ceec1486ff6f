package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

import java.util.regex.Pattern;

/**
 * Finds the session cookie ({@link HttpCookieHandler#SESSION_COOKIE}) set by a
 * <code>Set-Cookie</code> line of an answer and puts the value the cookie handler returns in its
 * place; the cookie attributes stay as they are.
 */
public class HttpSetCookieHandler implements IRequestHandler {

   private static final Pattern SET_COOKIE = Pattern.compile(
            "^(Set-Cookie:[ \t]*" + HttpCookieHandler.SESSION_COOKIE + "=)([^;\\s]*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

   private final ICookieHandler _cookieHandler;

   public HttpSetCookieHandler(ICookieHandler cookieHandler) {
      _cookieHandler = cookieHandler;
   }

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      HttpCookieHandler.replaceCookies(httpContext, SET_COOKIE, _cookieHandler);
      return true;
   }
}
