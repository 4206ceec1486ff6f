/*
 * Checks, after the SSL handshake, that the peer's certificate thumbprint matches the thumbprint
 * the proxy context expects for the destination. The check runs only when the byte channel is
 * secure and an expected thumbprint is set; otherwise the operation returns false with no effect.
 * A mismatch raises an SSLException, which is an IOException, and so aborts the selector
 * operation.
 */
package com.vmware.consoleproxy.async.impl.ssl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.common.ssl.SslHelper;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

/**
 * Frontend Operation that verifies that the thumbprint of the peer's certificate matches the
 * expected destination thumbprint.
 */
public class VerifyPeerThumbprintOperation implements ISelectionOperation {

   /**
    * false is the value this operation returns in every path that ends normally.
    */
   private final static boolean RETURN_CODE_GOTO_NEXT_OPERATION = false;
   private final ProxyContext context;
   private final ChannelContext channelContext;
   private final SslHelper sslHelper;

   public VerifyPeerThumbprintOperation(ProxyContext context, ChannelContext channelContext,
            SslHelper sslHelper) {
      assert (context != null && channelContext != null && sslHelper != null);
      this.context = context;
      this.channelContext = channelContext;
      this.sslHelper = sslHelper;
   }

   @Override
   public boolean performSelectionOperation(SelectorContext sel, SelectionKey key)
            throws IOException {
      // If this class works on a non ISecureNioChannel byteChannel, set the return code:
      boolean rc = RETURN_CODE_GOTO_NEXT_OPERATION;

      ByteChannel byteChannel = channelContext.getByteChannel();
      if (byteChannel instanceof ISecureNioChannel) {

         // A null expected thumbprint skips the check, so the peer certificate is accepted without
         // comparison.
         CertificateThumbprint destinationThumbprint = context.getDestinationThumbprint();
         SSLEngine sslEngine = ((ISecureNioChannel) byteChannel).getSslEngine();
         
         if (destinationThumbprint != null 
                && !sslHelper.verifyPeerThumbprint(destinationThumbprint, sslEngine.getSession())) {
            throw new SSLException("Mismatch in expected and actual request destination!");
         }

      }
      return rc;
   }
}
