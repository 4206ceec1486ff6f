/*
 * Serves as the validator for an event whose target is a ChannelContext. It never rejects; instead
 * it tells the connection tracker that the channel has finished initialising, which removes the
 * channel from tracking and runs a sweep.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.SelectorContext;

public class InitializationValidator implements IEventValidator {

   private final ConnectionTracker _connectionTracker;

   public InitializationValidator(ConnectionTracker connectionTracker) {
      _connectionTracker = connectionTracker;
   }

   @Override
   public void validate(SelectorContext selCtx, EventType event, Object target, int arg) throws ValidationException {
      assert target instanceof ChannelContext;
      ChannelContext initializedChannel = (ChannelContext) target;
      _connectionTracker.markConnectionAsInitialized(initializedChannel.getSelectableChannel());
   }
}
