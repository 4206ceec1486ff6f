package com.vmware.consoleproxy.async.impl.operations;

import java.nio.ByteBuffer;

/**
 * Service for annotating the data logged.
 */
public class DataAnnotationService {

	/**
	 * Gives a textual representation of the buffer.
	 * 
	 * @param buffer
	 *          The buffer
	 * @return The textual representation
	 */
	public String annotateBuffer(final ByteBuffer buffer) {
		// At most 10240 bytes are shown, but the footer reports the full position. The absolute
		// get leaves the position unchanged.
		final int len = Math.min(buffer.position(), 10240);
		final StringBuilder rep = new StringBuilder();
		for (int i = 0; i < len; i++) {
			byte b = buffer.get(i);
			if (b >= 32 && b <= 127) {
				rep.append((char)b);
			} else if (b == 10) {
				// A line feed ends the log line and starts the next one with the ### prefix.
				rep.append("\\n\n### ");
			} else if (b == 13) {
				rep.append("\\r");
			} else {
				rep.append("<");
				int bi = b;
				// Signed bytes map to 0..255, e.g. -1 prints <ff>. Values below 16 print one
				// digit, e.g. 9 prints <9>.
				if (bi < 0) {
					bi += 256;
				}
				rep.append(Integer.toHexString(bi));
				rep.append(">");
			}
		}
		
		String message = "### ----" + "\n" +
		                 "### " + rep + "\n" +
		                 "### ---- " + buffer.position() + " total bytes";

		return message;
	}
}
