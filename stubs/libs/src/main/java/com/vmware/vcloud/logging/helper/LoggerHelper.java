/* Stand-in for the outside library com.vmware.vcloud.logging (maker's logging facade): LoggerHelper. */
package com.vmware.vcloud.logging.helper;

import com.vmware.vcloud.logging.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one {@link Logger} per name.
 */
public final class LoggerHelper {

    private static final ConcurrentMap<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

    private LoggerHelper() {
    }

    public static Logger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, Logger::new);
    }
}
