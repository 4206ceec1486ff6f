package com.vmware.consoleproxy.async.impl;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Socket options of NIO channels.
 */
public class NioSocketHelper {

   /**
    * Turns on TCP keep-alive, so a connection whose peer disappeared is eventually closed.
    */
   public void enableKeepAlive(SocketChannel ch) throws IOException {
      ch.socket().setKeepAlive(true);
   }
}
