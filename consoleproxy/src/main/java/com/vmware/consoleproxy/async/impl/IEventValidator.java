package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.SelectorContext;

/**
 * Checks or records an event raised through the EventNotifier.
 */
public interface IEventValidator {

   /**
    * @param selCtx the selector context, null for CLOSE, EXPIRED and INIT
    * @param event the event
    * @param target the object of the event (see EventType)
    * @param arg event argument, e.g. a byte count
    * @throws ValidationException if the event is refused
    */
   void validate(SelectorContext selCtx, EventType event, Object target, int arg) throws ValidationException;
}
