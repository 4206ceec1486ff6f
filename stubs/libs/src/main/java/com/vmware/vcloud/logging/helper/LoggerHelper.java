/* Stand-in for the outside library com.vmware.vcloud.logging (maker's logging facade): LoggerHelper. */
package com.vmware.vcloud.logging.helper;

import com.vmware.vcloud.logging.Logger;


/**
 * Hands out {@link Logger}s by name (log4j keeps one logger per name).
 */
public final class LoggerHelper {

    private LoggerHelper() {
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
