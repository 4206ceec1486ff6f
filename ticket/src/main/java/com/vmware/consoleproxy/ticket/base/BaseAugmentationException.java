/*
 * Base for augmentation exceptions; it only forwards message and cause to Exception.
 */
package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.AugmentationException;

public class BaseAugmentationException extends Exception {

   public BaseAugmentationException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * Downcast to the concrete subclass; the assert runs only when assertions are enabled.
    */
   private AugmentationException toAugmentationException() {
      assert (this instanceof AugmentationException);
      return (AugmentationException) this;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());
      return builder.toString();
   }

}
