package com.vmware.consoleproxy.async.impl;

/**
 * Thrown by an IEventValidator that refuses an event.
 */
public class ValidationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ValidationException(String message) {
      super(message);
   }
}
