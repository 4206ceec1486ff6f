/*
 * Dispatches each event to the single validator registered for its type, if there is one, and
 * records that a notification has happened since the processed flag was last cleared.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.SelectorContext;

import java.util.HashMap;
import java.util.Map;

public class EventNotifier {
   private final Map<EventType, IEventValidator> _validators;
   private boolean _processed = false;

   public EventNotifier() {
      this(new HashMap<EventType, IEventValidator>());
   }

   public EventNotifier(Map<EventType, IEventValidator> validators) {
      // The map is stored as given, not copied, so later changes by the caller take effect here.
      _validators = validators;
   }
   
   public void notifyEvent(SelectorContext selCtx, EventType event, Object target){
      notifyEvent(selCtx, event, target, 1);
   }
   
   public void notifyEvent(SelectorContext selCtx, EventType event, Object target, int arg){
      IEventValidator validator = _validators.get(event);
      if (validator != null){
         // A validator's exception propagates before the flag is set, so a rejected event does not
         // mark the notifier as processed.
         validator.validate(selCtx, event, target, arg);
      }
      _processed = true;
   }
   
   public void clearProcessedFlag(){
      _processed = false;
   }
   
   public boolean getProcessedFlag(){
      return _processed;
   }

}
