package com.vmware.consoleproxy.async.impl.transfer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Responsible for message localization.
 */
public class Messages {

   /**
    * The bundle is named "protocol" and resolved in this class's own package.
    */
   private static final String BUNDLE_NAME =
         Messages.class.getPackage().getName() + ".protocol";

   private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

   /**
    * Returns the string in the proxy messages bundle corresponding to the given
    * key.
    *
    * @param key
    *           The key of the message to retrieve
    * @return The found message or an exclamation mark surrounded message if no
    *         message is found for the specified key
    */
   public static String getString(String key) {
      try {
         String value = RESOURCE_BUNDLE.getString(key);
         // Line endings are first unified to LF, so existing CRLF pairs do not become CR CR LF in
         // the next step.
         value = value.replaceAll("\r\n", "\n");
         value = value.replaceAll("\n", "\r\n");
         return value;
      } catch (MissingResourceException e) {
         // A missing key never throws; it yields the key wrapped in exclamation marks.
         return '!' + key + '!';
      }
   }

   /**
    * Same lookup as getString, but the result keeps LF-only line endings.
    */
   public static String getUnixString(String key) {
      try {
         String value = RESOURCE_BUNDLE.getString(key);
         value = value.replaceAll("\r\n", "\n");
         return value;
      } catch (MissingResourceException e) {
         return '!' + key + '!';
      }
   }
}
