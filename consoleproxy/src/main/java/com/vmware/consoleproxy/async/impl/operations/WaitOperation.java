/*
 * Parks a channel until something outside the selector releases it. The first selection fires a
 * CONFIG event, clears the key's interest set and registers this object as the proxy context's
 * notification target. notifyOperation then restores every valid operation on the key and wakes
 * the selector so the change is seen at once.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.INotificationTarget;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public class WaitOperation implements ISelectionOperation, INotificationTarget {

  private final ProxyContext _proxyContext;
  private SelectionKey       _key;
  private boolean _waitState;
  private static final Logger log = LoggerHelper.getLogger(WaitOperation.class.getName());
  
  public WaitOperation(ProxyContext proxyContext) {
    _proxyContext = proxyContext;
    _key = null;
    _waitState = true;
  }
  
  @Override
  public void notifyOperation() {
    _waitState = false;
    // A notification before any selection, or after the key is cancelled, only flips the state;
    // the next selection then restores interest itself.
    if (_key != null && _key.isValid()) {
      _key.interestOps(_key.channel().validOps());
      _key.selector().wakeup();
    }
  }

  @Override
  public boolean performSelectionOperation(SelectorContext selCtx, SelectionKey key) throws IOException {
    log.trace("ENTERING {0} {1}", "WaitOperation", "performSelectionOperation");
    _key = key;
    if (_key.isValid()) {
      if (_waitState) {
        selCtx.getEventNotifier().notifyEvent(selCtx, EventType.CONFIG, key.channel());
        _key.interestOps(0);
        _proxyContext.setNotificationTarget(this);
      } else {
        _key.interestOps(_key.channel().validOps());
      }    
    }
    // True while still waiting, false once notified.
    return _waitState;
  }
}
