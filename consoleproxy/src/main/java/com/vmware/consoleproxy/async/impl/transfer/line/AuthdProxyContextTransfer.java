package com.vmware.consoleproxy.async.impl.transfer.line;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.transfer.AuthdContext;
import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.MatchProcessor;
import com.vmware.consoleproxy.async.impl.transfer.ProxyTransfer;
import com.vmware.consoleproxy.async.impl.transfer.line.handler.AuthdConnectHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.handler.AuthdTicketHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.handler.AuthdUserHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.handler.AuthdXPassHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.handler.LineWriteHandler;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Line relay of one direction of the authd exchange, used until authd is complete. The client side
 * (source channel) sends its lines through [USER, XPAS, write] to the destination; the host side
 * (destination channel) sends its lines through [630 Ticket, 200 Connect, write] to the source.
 * Lines may be split across reads: bytes stay in the match context until their line end arrives.
 */
public class AuthdProxyContextTransfer extends ProxyTransfer implements IProxyChannelStore {
   static final Logger log = LoggerHelper.getLogger(AuthdProxyContextTransfer.class.getName());

   private static final byte[] LINE_END = { '\n' };

   private final AuthdContext _authdCtx;
   private final boolean _clientSide;
   private final ILineHandler[] _lineHandlers;
   private final MatchProcessor _matchProcessor;

   /**
    * @param clientSide true for the lines read from the source (client) channel, false for the
    *           lines read from the destination (host) channel, which must be set already
    */
   public AuthdProxyContextTransfer(AuthdContext authdCtx, boolean clientSide) {
      super(authdCtx);
      _authdCtx = authdCtx;
      _clientSide = clientSide;
      if (clientSide) {
         _lineHandlers = new ILineHandler[] { new AuthdUserHandler(), new AuthdXPassHandler(authdCtx),
                  new LineWriteHandler(this) };
      } else {
         _lineHandlers = new ILineHandler[] { new AuthdTicketHandler(authdCtx, authdCtx),
                  new AuthdConnectHandler(authdCtx), new LineWriteHandler(this) };
      }
      _matchProcessor = new MatchProcessor();
      _matchProcessor.configure(getInputChannel(), new IMatchOperation[] { new LineMatch() }, null);
   }

   /**
    * The channel the relayed lines go to: the destination for the client side, else the source.
    */
   @Override
   public ChannelContext getOutputChannel() {
      return _clientSide ? _authdCtx.getDestinationChannelContext() : _authdCtx.getSourceChannelContext();
   }

   private ChannelContext getInputChannel() {
      return _clientSide ? _authdCtx.getSourceChannelContext() : _authdCtx.getDestinationChannelContext();
   }

   /**
    * Relays the complete lines read on this side, clears its read buffer and updates the
    * registrations of both sides. Returns false once authd is complete, so the chain goes on to the
    * raw connection (which first writes the output still pending, e.g. the last line).
    */
   @Override
   public boolean performTransfer() throws IOException {
      log.trace("ENTERING {0} {1}", getClass().getName(), "performTransfer");
      ChannelContext input = getInputChannel();
      BufferContext readBuf = input.getReadBuffer();
      _matchProcessor.processData(readBuf);
      readBuf.clear();
      updateEventRegistrations();
      return !_authdCtx.isAuthdComplete();
   }

   /**
    * Runs the line handlers on each line (without its line end) and drops the line from the match
    * context.
    */
   private class LineMatch implements IMatchOperation {
      @Override
      public byte[] getMatchSequence() {
         return LINE_END;
      }

      @Override
      public boolean handleMatch(MatchContext matchCtx, int pos) {
         int mark = matchCtx.getMark();
         int end = pos;
         byte[] data = matchCtx.getData().array();
         if (end > mark && data[end - 1] == '\r') {
            end--;
         }
         LineContext lineCtx = new LineContext(new String(data, mark, end - mark, StandardCharsets.ISO_8859_1));
         for (ILineHandler handler : _lineHandlers) {
            if (!handler.handleRequest(lineCtx, matchCtx, pos)) {
               break;
            }
         }
         int next = pos + LINE_END.length;
         matchCtx.setMark(next);
         matchCtx.setCompactMark(next);
         return true;
      }
   }
}
