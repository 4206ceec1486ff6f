package com.vmware.consoleproxy.async.impl;

/**
 * Events passed to the EventNotifier. The target of ACCEPT, CLOSE and EXPIRED is the SocketChannel,
 * of CONNECT a Pair of the remote address and the SocketChannel, of INIT the ChannelContext, of the
 * others the channel of the key (the argument is the byte count for READ, WRITE and SSL_*).
 */
public enum EventType {
   ACCEPT,
   CONNECT,
   CONFIG,
   INIT,
   READ,
   WRITE,
   SSL_HANDSHAKE,
   SSL_READ,
   SSL_WRITE,
   EXPIRED,
   CLOSE
}
