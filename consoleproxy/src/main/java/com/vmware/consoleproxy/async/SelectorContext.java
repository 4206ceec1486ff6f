/*
 * Wraps one NIO Selector together with the thread that runs its select loop, plus the event
 * notifier and connection tracker shared by everything on that selector. The selection methods
 * assert that they are called from the recorded selector thread, because a Selector's key sets are
 * not thread-safe; these checks only run when assertions are enabled. Channels are registered with
 * an operation object attached to their key.
 */
package com.vmware.consoleproxy.async;

import com.vmware.consoleproxy.async.impl.ConnectionTracker;
import com.vmware.consoleproxy.async.impl.EventNotifier;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

public class SelectorContext {
   private final Selector _selector;
   private Thread _selectorThread;
   private EventNotifier _eventNotifier;
   private ConnectionTracker _connectionTracker;
   
   public SelectorContext() throws IOException {
      this(Selector.open()); 
   }
   
   public SelectorContext(Selector selector) {
      _selector = selector;
      _selectorThread = null;
   }
   
   public Thread getSelectorThread(){
      return _selectorThread;
   }
   
   public void setEventNotifier(EventNotifier eventNotifier){
      _eventNotifier = eventNotifier;
   }
   
   public void setSelectorThread(Thread selectorThread){
      _selectorThread = selectorThread;
   }

   public Selector getSelector(){
      return _selector;
   }

   public void close() throws IOException {
      _selector.close();
   }
   
   public Set<SelectionKey> keys(){
      assert Thread.currentThread().equals(getSelectorThread());
      return _selector.keys();
   }
   
   public int select() throws IOException {
      assert Thread.currentThread().equals(getSelectorThread());
      return _selector.select();
   }

   public int select(long timeout) throws IOException {
      assert Thread.currentThread().equals(getSelectorThread());
      return _selector.select(timeout);
   }
   
   public Set<SelectionKey> selectedKeys(){
      assert Thread.currentThread().equals(getSelectorThread());
      return _selector.selectedKeys();
   }

   public int selectNow() throws IOException {
      assert Thread.currentThread().equals(getSelectorThread());
      return _selector.selectNow();
   }  
   
   public SelectionKey register(SelectableChannel channel, int interestOps, ISelectionOperation op ) throws ClosedChannelException{
      // Registration from another thread is allowed only while no selector thread has been set;
      // after that it must happen on that thread.
      assert getSelectorThread() == null || Thread.currentThread().equals(getSelectorThread());
      SelectionKey key = channel.register(getSelector(), interestOps);
      // Attaching the operation lets whoever handles the selected key get it back with
      // key.attachment().
      key.attach(op);
      return key;
   }

   /**
    * Counts every key registered with the selector, whatever kind of channel it belongs to,
    * including cancelled keys that a selection has not yet removed; unlike the selection methods
    * it has no thread assertion.
    */
   public int getConnectionNumber(){
      return _selector.keys().size();
   }
   
   public EventNotifier getEventNotifier(){
      return _eventNotifier;
   }

   public ConnectionTracker getConnectionTracker() {
     return _connectionTracker;
   }

   public void setConnectionTracker(ConnectionTracker connectionTracker) {
      _connectionTracker = connectionTracker;
   }
}
