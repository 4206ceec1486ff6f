/*
 * Tracks accepted connections that have not yet finished initialising, keyed by channel, with the
 * time each was added and its optional proxy context. Every add and every
 * markConnectionAsInitialized runs a sweep that closes entries older than the configured init
 * timeout, reporting EXPIRED and then CLOSE through the event notifier when one is set. There is
 * no timer: an expired connection is closed only when a later call reaches closeOldConnections.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.consoleproxy.data.common.Pair;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.log4j.NDC;

public class ConnectionTracker {
   private static final Logger log = LoggerHelper.getLogger(ConnectionTracker.class.getName());
   private final ConsoleProxyConfigurationService consoleProxyConfigurationService;
   private EventNotifier _eventNotifier;
   // A Linked Hash Map is used to keep connections in order of accepting, 
   // thus preserving the ordering for eviction of the oldest connections.
   private final LinkedHashMap<SocketChannel, Pair<Date, ProxyContext>> _incompleteConnections;

   public ConnectionTracker(final ConsoleProxyConfigurationService consoleProxyConfigurationService) {
      this.consoleProxyConfigurationService = consoleProxyConfigurationService;
      _incompleteConnections = new LinkedHashMap<SocketChannel, Pair<Date, ProxyContext>>();
   }

   public void setEventNotifier(EventNotifier eventNotifier) {
      _eventNotifier = eventNotifier;
   }

   public void addNewConnection(SocketChannel ch) {
      log.trace("[CP] starting to track connection: {0}", ch);
      // The sweep runs before the new entry is added, so the new connection is never a candidate
      // for expiry on this call.
      closeOldConnections();
      addConnection(ch, null);
   }

   public void addNewConnection(SocketChannel ch, ProxyContext proxyCtx) {
      log.trace("[CP] starting to track connection: {0} proxy context: {1}", ch, proxyCtx);
      closeOldConnections();
      addConnection(ch, proxyCtx);
   }

   public void markConnectionAsInitialized(SocketChannel ch) {
      log.trace("[CP] marking connection as initialized: {0}", ch);
      // Removal comes first so that the sweep which follows cannot close the channel that just
      // initialised.
      removeConnection(ch);
      closeOldConnections();
   }

   public void closeOldConnections() {
      log.trace("[CP] checking for timed out connections. Count: {0}", _incompleteConnections.size());
      final int timeout = consoleProxyConfigurationService.getConnectionTimeoutInitMs();
      final Date nowDate = new Date();
      final long now = nowDate.getTime();
      Set<SocketChannel> conns = _incompleteConnections.keySet();
      Iterator<SocketChannel> iterator = conns.iterator();
      while (iterator.hasNext()) {
         SocketChannel ch = iterator.next();
         final Pair<Date, ProxyContext> pair = _incompleteConnections.get(ch);
         final Date date = pair.getFirst();
         // Entries are kept in insertion order, so the first one still within the timeout ends the
         // sweep. With a 30000 ms timeout, an entry added at t=0 is closed at now=30000; at
         // now=29999 it is kept and the loop stops.
         if (date.getTime() + timeout > now) {
            break;
         }
         closeConnection(ch);
         // Stop tracking the connection only once it is actually closed.
         if (!ch.isOpen()) {
            iterator.remove();
         }
      }
   }

   protected void addConnection(SocketChannel ch, ProxyContext proxyCtx) {
      final Date now = new Date();
      // Putting a channel that is already tracked refreshes its date, but the LinkedHashMap keeps
      // it in its original place in the order.
      _incompleteConnections.put(ch, new Pair<Date, ProxyContext>(now, proxyCtx));
   }

   protected void removeConnection(SocketChannel ch) {
      _incompleteConnections.remove(ch);
   }

   private void closeConnection(SocketChannel ch) {
      Pair<Date, ProxyContext> pair = _incompleteConnections.get(ch);
      ProxyContext proxyCtx = pair.getSecond();
      // The connection's context is pushed for the lines below, and only a pushed one is popped.
      final int ndcDepth = NDC.getDepth();
      addNDCContext(proxyCtx);
      String orgUser = "";
      TicketPayload tp = (proxyCtx != null) ? proxyCtx.getTicketPayload() : null;
      // The [user@org] tag is built for the log line only when a ticket payload is known.
      if (tp != null) orgUser = "[" + tp.getUserName() + "@" + tp.getOrgName() + "]";

      log.trace("Closing connection {0}{1} as it has not initialized in time", orgUser, ch);
      // Notify that the connection has expired before closing it.
      if (_eventNotifier != null) {
         try {
            // The selector context is passed as null, so any validator registered for EXPIRED or
            // CLOSE gets no selector. A failure is logged and swallowed, so the sweep carries on.
            _eventNotifier.notifyEvent(null, EventType.EXPIRED, ch);
         } catch (Exception _e) {
            log.warn("Failed to notify for EXPIRED event.", _e);
         }
      }
      try {
         ch.close();
      } catch (IOException e) {
         log.trace(e, "An exception while closing a timed out channel");
      } finally {
         // CLOSE is reported from finally, so it is sent even when close throws.
         if (_eventNotifier != null) {
            try {
               _eventNotifier.notifyEvent(null, EventType.CLOSE, ch);
            } catch (Exception _e) {
               log.warn("Failed to notify for CLOSE event.", _e);
            }
         }
         // Popping only when the depth grew leaves in place any NDC entry that was there before
         // this call.
         if (NDC.getDepth() > ndcDepth) {
            NDC.pop();
         }
      }

   }

   /**
    * Pushes a [vmId:VmName=...:Org=...:HostAddr=...] entry built from the ticket payload and the
    * source socket's remote address. It does so only when a payload exists and the top NDC entry
    * does not already start with this VM id.
    */
   private void addNDCContext(ProxyContext proxyCtx) {
      // Now add proper context to NDC for logging and correlation.
      if (proxyCtx != null && proxyCtx.getTicketPayload() != null) {
         StringBuilder builder = new StringBuilder();
         TicketPayload payload = proxyCtx.getTicketPayload();
         builder.append("[").append(payload.getVmId()).append(":VmName=").append(payload.getVmName()).append(":Org=")
               .append(payload.getOrgName());
         String sourceAddress = proxyCtx.getSourceChannelContext().getSelectableChannel().socket().getInetAddress()
               .toString();
         builder.append(":HostAddr=").append(sourceAddress).append("]");
         // Make sure context for the current connection is not already set.
         if (!NDC.peek().startsWith("[" + payload.getVmId())) {
            NDC.push(builder.toString());
         }
      }
   }

}
