package com.vmware.consoleproxy.async.impl.transfer.match;

import com.vmware.consoleproxy.async.impl.transfer.AuthdContext;
import com.vmware.consoleproxy.async.impl.transfer.ILineMatcher;
import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IProxyConnectionListener;
import com.vmware.consoleproxy.services.BeanProvider;
import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Matches the authd login line "USER &lt;augmented ticket&gt;". At the end of the line the
 * augmented ticket is parsed, the real ticket is kept as the user of the {@link AuthdContext}, and
 * the destination connection to the ticket's host (on the port the client asked for) is started
 * with "USER &lt;real ticket&gt;". A ticket that cannot be parsed aborts the connection; nothing is
 * answered locally.
 */
public class AuthdUserMatch implements IMatchOperation, ILineMatcher {
   private static final Logger log = LoggerHelper.getLogger(AuthdUserMatch.class.getName());

   private static final String USER = "USER "; //$NON-NLS-1$
   private static final String LINE_END = "\r\n"; //$NON-NLS-1$

   private final IProxyConnectionListener _connectionListener;
   private final AuthdContext _authdCtx;

   public AuthdUserMatch(IProxyConnectionListener connectionListener, AuthdContext authdCtx) {
      _connectionListener = connectionListener;
      _authdCtx = authdCtx;
   }

   @Override
   public byte[] getMatchSequence() {
      return USER.getBytes(StandardCharsets.ISO_8859_1);
   }

   /**
    * The ticket starts right after "USER "; it ends at the line end.
    */
   @Override
   public boolean handleMatch(MatchContext matchCtx, int pos) {
      matchCtx.setMark(pos + USER.length());
      matchCtx.setLineHandler(this);
      return true;
   }

   @Override
   public boolean handleLine(MatchContext matchCtx, int pos) {
      int mark = matchCtx.getMark();
      String augmentedTicket =
               new String(matchCtx.getData().array(), mark, pos - mark, StandardCharsets.ISO_8859_1).trim();
      TicketDesc desc;
      try {
         desc = BeanProvider.getTicketAugmentation().parseAugmentedTicket(augmentedTicket);
      } catch (AugmentationException e) {
         log.warn(e, "Cannot parse the authd user ticket");
         _connectionListener.abortConnection();
         return false;
      }
      _authdCtx.setUser(desc.getTicket());
      InetSocketAddress address = new InetSocketAddress(desc.getHost(), _authdCtx.getDestinationPort());
      byte[] request = (USER + desc.getTicket() + LINE_END).getBytes(StandardCharsets.ISO_8859_1);
      _connectionListener.startDestinationConnection(address, request, desc.getPayload());
      return false;
   }
}
