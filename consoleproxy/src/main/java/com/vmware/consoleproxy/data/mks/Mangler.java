package com.vmware.consoleproxy.data.mks;

import java.nio.charset.StandardCharsets;

/**
 * Keyed, deterministic and stateless encoding of a value for the authd XPAS line: the UTF-8 bytes
 * of the value are XORed with the UTF-8 bytes of the key (repeated as often as needed) and written
 * as lower-case hex, e.g. mangle("AB", "k") = "2a29". The format is this project's own choice; no
 * other format is fixed by the code that calls it.
 */
public class Mangler {
   private static final char[] HEX = "0123456789abcdef".toCharArray();

   public String mangle(String value, String key) {
      byte[] data = value.getBytes(StandardCharsets.UTF_8);
      byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
      StringBuilder result = new StringBuilder(data.length * 2);
      for (int i = 0; i < data.length; i++) {
         int b = (data[i] ^ keyBytes[i % keyBytes.length]) & 0xff;
         result.append(HEX[b >> 4]).append(HEX[b & 0x0f]);
      }
      return result.toString();
   }
}
