package com.vmware.consoleproxy.async.impl.transfer.websocket;

import com.vmware.consoleproxy.async.INotificationTarget;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * The class is responsible for putting two operations in sync.
 * 
 * The waiting for notification to start is done by:
 * <ol>
 * <li>Cancel any interest op at the end of {@link #performSelectionOperation(SelectorContext, SelectionKey)} call</li>
 * <li>Register itself as {@link INotificationTarget}; the notification sets {@link #_waitState} to false</li>
 * </ol>
 *
 * The method {@link #performSelectionOperation(SelectorContext, SelectionKey)} has a second role - notify another operation by its notification. 
 */
public class SynchronizeOperation implements ISelectionOperation, INotificationTarget {
   private static final Logger log = LoggerHelper.getLogger(SynchronizeOperation.class.getName());

   private final ProxyContext _proxyContext;
   private final String _name;
   private SelectionKey _key;
   private boolean _waitState;

   /**
    * Constructor
    * @param proxyContext the proxy context
    * @param name the name of the operation
    */
   public SynchronizeOperation(ProxyContext proxyContext, String name) {
      _proxyContext = proxyContext;
      _waitState = true;
      _name = name;
      log.trace("SynchronizeOperation created [{0}]", _name);
   }

   /**
    * @see com.vmware.consoleproxy.async.INotificationTarget#notifyOperation()
    */
   @Override
   public void notifyOperation() {
      log.trace("SynchronizeOperation notified for key {0} [{1}]", _key, _name);
      _waitState = false;
      _proxyContext.setNotificationTarget(null);
      if (_key != null && _key.isValid()) {
         // Restores every interest op the channel supports, then wakes the selector, because an
         // interest change made while select() is blocked may not take effect until the next
         // selection.
         _key.interestOps(_key.channel().validOps());
         _key.selector().wakeup();
      }
   }

   /**
    * @see com.vmware.consoleproxy.async.ISelectionOperation#performSelectionOperation(com.vmware.consoleproxy.async.SelectorContext, java.nio.channels.SelectionKey)
    */
   @Override
   public boolean performSelectionOperation(SelectorContext selCtx, SelectionKey key) throws IOException {
      log.trace("ENTERING {0} {1} [{2}]", "SynchronizeOperation", "performSelectionOperation", _name);

      // Whichever operation runs first finds no target and waits. The next one finds the target
      // set and notifies it.
      if (_proxyContext.getNotificationTarget() == null) {
         return performWaitOperation(selCtx, key);
      } 

      return performNotifyOperation(selCtx, key);
   }
   
   /**
    * The actual wait. During this operation the method register itself as {@link INotificationTarget}. 
    * @param selCtx the selector context
    * @param key the key to wait on
    * @return true if the selection operation must be run again, false otherwise
    * @throws IOException in case of failure
    */
   private boolean performWaitOperation(SelectorContext selCtx, SelectionKey key) throws IOException {
      log.trace("SynchronizeOperation setting up wait for key {0} [{1}]", key, _name);

      _key = key;
      if (_key.isValid()) {
         if (_waitState) {
            // An interest set of 0 keeps the selector from picking this key until
            // notifyOperation() restores it.
            _key.interestOps(0);
            _proxyContext.setNotificationTarget(this);
            log.trace("SynchronizeOperation setting notification target [{0}]", _name);
         } else {
            // If the notification came before the wait was set up, the interests are restored at
            // once and the method returns false.
            log.trace("SynchronizeOperation setting interestes [{0}]", _name);
            _key.interestOps(_key.channel().validOps());
         }
      } else {
         log.trace("SynchronizeOperation key is not valid: {0} [{1}]", key, _name);
      }
      
      // true keeps this operation pending while it waits. An invalid key registers no target, yet
      // before notification it still returns true.
      return _waitState;
   }
   
   /**
    * Notification itself.
    * @param selCtx the selector context
    * @param key the key to wait on
    * @return true if the selection operation must be run again, false otherwise
    * @throws IOException in case of failure
    */
   private boolean performNotifyOperation(SelectorContext selCtx, SelectionKey key) throws IOException {
      log.trace("SynchronizeOperation performing notification for key {0} [{1}]", key, _name);
      _proxyContext.getNotificationTarget().notifyOperation();
      // The target is cleared here as well, whichever notifyOperation() implementation ran.
      _proxyContext.setNotificationTarget(null);
      return false;
   }
}
