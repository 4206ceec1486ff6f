/*
 * A selection operation whose only job is to make its ProxyTransfer refresh its event
 * registrations each time the key is selected.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.transfer.ProxyTransfer;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public class UpdateRegistrationsOperation implements ISelectionOperation {

  private ProxyTransfer _transfer;
  private static final Logger log = LoggerHelper.getLogger(UpdateRegistrationsOperation.class.getName());
  
  public UpdateRegistrationsOperation(ProxyTransfer transfer) {
    super();
    _transfer = transfer;
  }

  @Override
  public boolean performSelectionOperation(SelectorContext selCtx, SelectionKey key)
      throws IOException {
    log.trace("ENTERING {0} {1}", "UpdateRegistrationsOperation", "performSelectionOperation");
    // An invalid key skips the refresh and returns false; otherwise the result is always true,
    // whatever the refresh changed.
    if (!key.isValid()) {
      return false;
    }
    _transfer.updateEventRegistrations();
    return true;
  }
}
