package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.EventExecutionException;
import com.vmware.consoleproxy.async.impl.transfer.IMKSConnectionListener;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A request handler that recognises an HTTP CONNECT request ("CONNECT host:port HTTP/1.1") and
 * switches the channel to authd (MKS) handling towards the requested port. Other requests are left
 * to the following handlers.
 */
public class ConnectRequestHandler implements IRequestHandler {
   static final Logger log = LoggerHelper.getLogger(ConnectRequestHandler.class.getName());

   /**
    * The request line only (no MULTILINE): method, then the authority, whose port follows its
    * last colon.
    */
   private static final Pattern CONNECT_PATTERN = Pattern.compile("^CONNECT +\\S*:(\\d{1,5}) +HTTP/"); //$NON-NLS-1$

   private final IMKSConnectionListener _mksConnectionListener;

   public ConnectRequestHandler(IMKSConnectionListener mksConnectionListener) {
      _mksConnectionListener = mksConnectionListener;
   }

   /**
    * On a CONNECT request the MKS handling is started and EventExecutionException leaves the old
    * handler chain, whose key now belongs to the MKS chain (no HTTP answer is sent). Otherwise
    * returns true.
    */
   @Override
   public boolean handleRequest(HttpContext httpCtx, MatchContext matchCtx, int pos) {
      Matcher matcher = CONNECT_PATTERN.matcher(httpCtx.getHttpHeader());
      if (!matcher.find()) {
         return true;
      }
      int port = Integer.parseInt(matcher.group(1));
      log.trace("CONNECT received, starting MKS handling to port {0}.", port);
      _mksConnectionListener.startMKSHandling(port);
      throw new EventExecutionException("Switching from VIM to MKS handling");
   }
}
