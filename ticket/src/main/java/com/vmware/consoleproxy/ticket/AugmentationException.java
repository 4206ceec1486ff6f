/*
 * Checked exception for augmentation failures; each constructor funnels into the two-argument
 * form, which hands message and cause to the base.
 */
package com.vmware.consoleproxy.ticket;

import com.vmware.consoleproxy.ticket.base.BaseAugmentationException;

public class AugmentationException extends BaseAugmentationException {

   private static final long serialVersionUID = 1L;

   public AugmentationException() {
      this(null, null);
   }

   public AugmentationException(String message) {
      this(message, null);
   }

   /**
    * The cause must be non-null, since its message is read before delegating.
    */
   public AugmentationException(Throwable cause) {
      this(cause.getMessage(), cause);
   }

   public AugmentationException(String message, Throwable cause) {
      super(message, cause);
   }

}
