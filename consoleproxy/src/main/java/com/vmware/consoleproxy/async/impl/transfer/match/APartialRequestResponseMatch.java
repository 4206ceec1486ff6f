package com.vmware.consoleproxy.async.impl.transfer.match;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.BufferOverflowException;

/**
 * A base class for request/response match that can generate relevant responses of single-line as
 * well as multi-line type. It generates the required MKS protocol ack.
 * 
 */
public abstract class APartialRequestResponseMatch implements IMatchOperation {
   private static final Logger log = LoggerHelper.getLogger(APartialRequestResponseMatch.class.getName());

   protected static final String SEP = "\r\n";

   /**
    * @see com.vmware.consoleproxy.async.impl.transfer.IMatchOperation#getMatchSequence()
    */
   @Override
   public byte[] getMatchSequence() {
      return getRequest();
   }

   /**
    * @see com.vmware.consoleproxy.async.impl.transfer.IMatchOperation#handleMatch(com.vmware.consoleproxy.async.impl.transfer.MatchContext,
    *      int)
    */
   @Override
   public boolean handleMatch(MatchContext matchCtx, int pos) {
      ChannelContext chCtx = matchCtx.getChannelContext();
      assert (null != chCtx);
      // The ack is written to the channel's write buffer before continueProcessing() decides
      // whether matching goes on.
      writeResponse(chCtx);

      return continueProcessing();
   }

   /**
    * Generates the ack from the {@link APartialRequestResponseMatch#getResponseHeader()} and
    * {@link APartialRequestResponseMatch#getResponseBody()} and writes it to the sink of the
    * channel
    * 
    * @param chCtx
    *           - the {@link ChannelContext}. It's sink is used.
    */
   protected void writeResponse(ChannelContext chCtx) {
      BufferContext writeBuf = chCtx.getWriteBuffer();
      try {

         String response = buildResponse();

         log.trace("---PM---\n{0}\n---------", response);

         // getBytes() uses the platform default charset.
         writeBuf.put(response.getBytes());
      } catch (BufferOverflowException e) {
         log.warn(e, "Cannot write response as the buffer is too small"); //$NON-NLS-1$
      }
   }

   /**
    * By default allows continuing the matching process.
    */
   protected boolean continueProcessing() {
      // default
      return true;
   }

   /**
    * the request
    * 
    * @return the request
    */
   protected abstract byte[] getRequest();

   /**
    * The header of the response body. The length of the body is appended to this parameter by the
    * {@link #buildResponse()}
    * 
    * @return the header of the response
    */
   protected abstract String getResponseHeader();

   /**
    * The body of the response after an empty line.
    * 
    * @return the body of the response
    */
   protected abstract String getResponseBody();

   /**
    * Constructs the response in the format expected by MKS by appending the
    * {@link #getResponseBody()} length to the {@link #getResponseHeader()}
    * 
    * @return the full MKS ack
    */
   protected String buildResponse() {
      String body = getResponseBody();
      // The length is body.length(), a count of chars. It equals the byte count only when every
      // body char encodes to one byte. For body "abc" the result is header + "3\r\n\r\nabc".
      return getResponseHeader() + body.length() + SEP + SEP + body;
   }
}
