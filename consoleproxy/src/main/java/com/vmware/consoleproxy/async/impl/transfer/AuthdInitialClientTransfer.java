/*
 * Reads the client's opening lines until the auth identification line has been seen. The
 * MatchProcessor scans each read buffer for the identification sequence and for line ends, with
 * RequestEndMatch as the end-of-request operation. performTransfer keeps returning true until the
 * identification match reports completion.
 */
package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.transfer.match.AuthdIdentificationMatch;
import com.vmware.consoleproxy.async.impl.transfer.match.LineEndMatch;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestEndMatch;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;

public class AuthdInitialClientTransfer implements IDataTransfer {

   final static Logger log = LoggerHelper.getLogger(AuthdInitialClientTransfer.class.getName());
   private ChannelContext _channelCtx;
   private MatchProcessor _matchProcessor;
   /**
    * This field is kept so that performTransfer can ask whether the identification has been
    * matched.
    */
   private AuthdIdentificationMatch _authdIdentificationMatch;

   public AuthdInitialClientTransfer(ChannelContext channelCtx) {
      _channelCtx = channelCtx;
      _matchProcessor = new MatchProcessor();
      IMatchOperation requestEndOp = new RequestEndMatch();
      _authdIdentificationMatch = new AuthdIdentificationMatch();
      IMatchOperation[] matchOps = { _authdIdentificationMatch, new LineEndMatch() };
      _matchProcessor.configure(channelCtx, matchOps, requestEndOp);
   }

   @Override
   public boolean performTransfer() throws IOException {
      log.trace("ENTERING {0} {1}", getClass().getName(), "performTransfer");
      BufferContext readBuf = _channelCtx.getReadBuffer();
      _matchProcessor.processData(readBuf);
      // Processed bytes are discarded, so matching state must live in the match operations, not in
      // the buffer.
      readBuf.clear();
      _channelCtx.updateChannelEventRegistrations();
      return !_authdIdentificationMatch.isComplete();
   }

   @Override
   public void performClose(ChannelContext channelContext) throws IOException {
      // This transfer owns exactly one context; closing any other context is a caller error that
      // is caught only when assertions are enabled.
      assert _channelCtx.equals(channelContext) : "Should be the same: " + _channelCtx + " arg: "
               + channelContext;
      _channelCtx.close();
   }

}
