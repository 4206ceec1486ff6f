/*
 * Server-side initial transfer for the auth login exchange: it matches line ends and the user
 * line, and AuthdUserMatch drives the destination connection through the listener methods of the
 * base class.
 */
package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.match.AuthdUserMatch;
import com.vmware.consoleproxy.async.impl.transfer.match.LineEndMatch;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

public class AuthdLoginServerTransfer extends ABaseInitialServerTransfer {
   private static final Logger log = LoggerHelper.getLogger(AuthdLoginServerTransfer.class
            .getName());
   private AuthdContext _authdCtx;

   /**
    * The AuthdContext is passed to the base class as its ProxyContext, so getProxyCtx returns this
    * same object.
    */
   public void init(ISocketChannelFactory factory, AuthdContext authdCtx) {
      super.init(factory, authdCtx);
      _authdCtx = authdCtx;
   }

   @Override
   protected void configure(MatchProcessor matchProcessor, ChannelContext channelContext,
            HttpContext httpContext) {
      log.trace("ENTERING {0} {1}", getClass().getName(), "configure");

      // configure runs inside super.init before _authdCtx is assigned, so the context is read back
      // through getProxyCtx and cast.
      AuthdUserMatch authdUserMatch = new AuthdUserMatch(this, (AuthdContext) getProxyCtx());

      IMatchOperation matchOps[] = new IMatchOperation[] { new LineEndMatch(), authdUserMatch };

      // A null end-of-request operation is passed, so only the two match operations react to the
      // data.
      matchProcessor.configure(channelContext, matchOps, null);
   }
}
