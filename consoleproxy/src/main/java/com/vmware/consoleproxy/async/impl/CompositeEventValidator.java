package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.SelectorContext;

import java.util.List;

/**
 * Runs several validators for one event type, in order (the EventNotifier holds one validator per
 * type). The first ValidationException stops the run and goes to the caller, so later validators do
 * not see a refused event.
 */
public class CompositeEventValidator implements IEventValidator {

   private final List<IEventValidator> _validators;

   public CompositeEventValidator(List<IEventValidator> validators) {
      _validators = validators;
   }

   @Override
   public void validate(SelectorContext selCtx, EventType event, Object target, int arg) throws ValidationException {
      for (IEventValidator validator : _validators) {
         validator.validate(selCtx, event, target, arg);
      }
   }
}
