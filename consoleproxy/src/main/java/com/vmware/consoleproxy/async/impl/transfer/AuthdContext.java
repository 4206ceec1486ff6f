package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IMksTicketHandler;
import com.vmware.consoleproxy.services.BeanProvider;
import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Proxy context of a console session through authd. Besides the proxy context it holds the plain
 * ticket the client logged in with (the user of the authd login), whether authd has accepted the
 * connection, and the external address the proxy is reached at. <br/>
 * It also rewrites the console tickets authd hands out (<code>630 Ticket</code>) the same way the
 * SOAP relay does: the ticket is augmented with the augmentation held by {@link BeanProvider} and
 * the host becomes the external address; if the ticket cannot be augmented the original is kept.
 */
public class AuthdContext extends ProxyContext implements IMksTicketHandler {

   private static final Logger log = LoggerHelper.getLogger(AuthdContext.class.getName());

   private final String _externalAddress;
   private String _user;
   private boolean _authdComplete;

   public AuthdContext(SelectorContext selectorContext, ChannelContext sourceChannelContext,
            String externalAddress) {
      super(selectorContext, sourceChannelContext);
      _externalAddress = externalAddress;
   }

   public String getUser() {
      return _user;
   }

   public void setUser(String user) {
      _user = user;
   }

   public boolean isAuthdComplete() {
      return _authdComplete;
   }

   public void setAuthdComplete(boolean authdComplete) {
      _authdComplete = authdComplete;
   }

   @Override
   public TicketDesc handleMksTicket(TicketDesc ticketDesc) {
      ITicketAugmentation augmentation = BeanProvider.getTicketAugmentation();
      try {
         String newTicket = augmentation.augmentTicket(ticketDesc);
         return new TicketDesc(newTicket, _externalAddress, ticketDesc.getPayload());
      } catch (AugmentationException e) {
         log.warn(e, "Cannot augment the ticket of host {0}", ticketDesc.getHost());
         return ticketDesc;
      }
   }
}
