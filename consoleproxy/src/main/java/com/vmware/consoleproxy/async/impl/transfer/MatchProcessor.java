package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.data.stream.match.IMatchListener;
import com.vmware.consoleproxy.data.stream.match.impl.BMCompositeStreamMatchFinder;
import com.vmware.consoleproxy.data.stream.match.impl.DelayedPositionFinder;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Map;

/**
 * Data transfer class for transfer across a connection. This class collects
 * received bytes until a pre-defined match is found, then it runs a
 * corresponding operation to handle the match.
 *
 */
public class MatchProcessor implements IMatchListener {

   static final Logger log = LoggerHelper.getLogger(MatchProcessor.class.getName());

   // the set of all the search byte sequences with their operation listeners
   private final BMCompositeStreamMatchFinder _finder;

   private final DelayedPositionFinder _delayedFinder;

   // the match context to be used for the operations handlings
   private MatchContext _matchCtx;

   // a set of the operation handlers and their assigned ids as match indicators
   private Map<UID, IMatchOperation> _opIds;

   // flag to indicate if there are more operations with potential data matches
   private boolean _continueProcessing;


   /**
    * Creates a match processor instance.
    */
   public MatchProcessor() {
      log.trace("ENTERING {0} {1}", this.getClass().getName(), "MatchProcessor()");
      log.trace("MatchProcessor creation");
      _finder = new BMCompositeStreamMatchFinder();
      // make sure the delayed position finder is accessible so that other code
      // may use it
      _delayedFinder = _finder.getDelayedFinder();
   }

   /**
    * A new match context and operation map are created on each call.
    */
   public void configure(ChannelContext chCtx, IMatchOperation[] matchOps, IMatchOperation delayedOp) {
      _matchCtx = new MatchContext( chCtx);
      _opIds = new HashMap<UID, IMatchOperation>();
      // register all the matchers
      for (IMatchOperation matchOp : matchOps) {
         // The UID returned for each sequence is the only link back to its operation; notifyMatch
         // asserts that the UID is known.
         UID uid = _finder.addSearchBytes(matchOp.getMatchSequence());
         // store the matcher to be associated with the uid
         _opIds.put(uid, matchOp);
      }

      _finder.addMatchListener(this);
      _finder.initialize();

      // delayedOp is optional. The delayed finder is initialized either way, but without a
      // listener from here when delayedOp is null.
      if (delayedOp != null) {
         // register the finder listener for the delayed finder
         _delayedFinder.addMatchListener(new IMatchListener() {
            @Override
            public void notifyMatch(int pos, UID matched) {
               log.trace("MatchProcessor notify match for operation {0}", delayedOp);
               // The finder reports stream positions, so they are converted to buffer indexes to
               // account for compaction.
               boolean continueProcessing = delayedOp.handleMatch(_matchCtx, _matchCtx.getIndex( pos));
               _continueProcessing = _continueProcessing && continueProcessing;
            }
         });
      }
      _delayedFinder.initialize();
   }

   /**
    * Processes pending read data until further processing is needed
    *
    * @return true if processing should continue, otherwise false
    */
   public boolean processData( final BufferContext readBuf) {
      // Reset on every call. A false result from any handler during this call makes the whole call
      // return false.
      _continueProcessing = true;
      // readBuf is not flipped; its bytes run from index 0 up to its position. Its backing array
      // is used, so it must be array-backed.
      int length = readBuf.position();
      boolean added = false;
      // keep adding until success
      while (!added) {
         try {
            ByteBuffer data = _matchCtx.getData().getBuf();
            // ByteBuffer.put copies nothing when the bytes do not fit. After an overflow the
            // buffer is enlarged and the whole put is retried.
            data.put(readBuf.getBuf().array(), 0, length);
            added = true;
         } catch (BufferOverflowException e) {
            _matchCtx.expandBuffer();
         }
      }

      log.trace("MatchProcessor processes {0} bytes of data: {1}",
            length, new String( readBuf.getBuf().array(), 0, Math.min(length, 50)));

      // Handlers run during this call and see the bytes already copied into the match context.
      _finder.handle(readBuf.getBuf().array(), 0, length);

      // Compaction runs after scanning, so a compact mark set by a handler takes effect once all
      // matches in this chunk are handled.
      _matchCtx.compact();

      return _continueProcessing;
   }

   @Override
   public void notifyMatch(int pos, UID matched) {
      log.trace("ENTERING {0} {1}", "InitialServerTransfer", "notifyMatch");

      // when the match is found, ensure processing is continued
      IMatchOperation matchOp = _opIds.get(matched);
      assert matchOp != null;
      log.trace("The matching operation is {0}", matchOp);
      boolean continueProcessing = matchOp.handleMatch(_matchCtx, _matchCtx.getIndex( pos));
      // keep the result if it is already false. Even if this handler requests
      // further reading, other handlers may require a close (e.g. an illegal
      // request)
      _continueProcessing = _continueProcessing && continueProcessing;
   }

   public DelayedPositionFinder getDelayedFinder() {
      return _delayedFinder;
   }
}
