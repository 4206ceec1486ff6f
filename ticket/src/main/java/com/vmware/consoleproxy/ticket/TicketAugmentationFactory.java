/*
 * Maps augmentation prefixes to augmentations and reads augmented ticket strings. Callers take the
 * leading prefix through parsePrefix and look it up here; tickets with the thumbprint prefix also
 * carry a certificate thumbprint after a marker, which parseThumbprint extracts.
 */
package com.vmware.consoleproxy.ticket;

import com.vmware.vcloud.common.ssl.CertificateThumbprint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketAugmentationFactory {
   private final Map<String, ITicketAugmentation> prefixToAugmentationMap = new HashMap<String, ITicketAugmentation>();

   public static final String AUGMENTATION_PREFIX_NONE = "";
   public static final String AUGMENTATION_PREFIX_BASIC = "TE";
   public static final String AUGMENTATION_PREFIX_THUMBPRINT = "cst";
   public static final String SEPARATOR = "-";
   public static final String THUMBPRINT_TERMINATOR = "--";
   public static final String THUMBPRINT_PREFIX = THUMBPRINT_TERMINATOR
            + "tp-";

   public TicketAugmentationFactory() {

   }

   /**
    * A later augmentation with the same prefix replaces an earlier one, and a null list leaves the
    * registry empty.
    */
   public TicketAugmentationFactory(List<ITicketAugmentation> augmentations) {
      this();
      if (augmentations != null) {
         for (ITicketAugmentation augmentation : augmentations) {
            this.prefixToAugmentationMap.put(augmentation
                     .getAugmentationPrefix(), augmentation);
         }
      }
   }

   public ITicketAugmentation getAugmentationByPrefix(String prefix) {
      return this.prefixToAugmentationMap.get(prefix);
   }

   /**
    * Returns the text before the first separator, or the whole string if there is none: "TE-x"
    * gives "TE". Null input gives null, and so does "---", because split drops trailing empty
    * parts and returns no elements.
    */
   public static String parsePrefix(String augmented) {
      String prefix = null;
      if (augmented != null) {
         String[] parts = augmented.split(SEPARATOR);
         if (parts != null && parts.length > 0) {
            prefix = parts[0];
         }
      }
      return prefix;
   }

   /**
    * Example: "cst-a--tp-XY--" has prefix "cst", the text after "--tp-" is "XY--", and removing
    * every "--" leaves "XY". Any other prefix, a missing marker or a thumbprint the constructor
    * rejects yields null.
    */
   public static CertificateThumbprint parseThumbprint(String augmented) {
      String prefix = parsePrefix(augmented);
      CertificateThumbprint result = null;

      if (AUGMENTATION_PREFIX_THUMBPRINT.equals(prefix)) {
         int thumbPrintSeparatorIdx = augmented.indexOf(THUMBPRINT_PREFIX);
         if (thumbPrintSeparatorIdx > -1) {
            int thumbprintIdx = thumbPrintSeparatorIdx
                     + THUMBPRINT_PREFIX.length();
            String thumbprint = augmented.substring(thumbprintIdx);
            thumbprint = thumbprint.replace(THUMBPRINT_TERMINATOR, "");
            try {
               result = new CertificateThumbprint(thumbprint);
            } catch (IllegalArgumentException e) {
               // ignore
            }
         }
      }
      return result;
   }

}
