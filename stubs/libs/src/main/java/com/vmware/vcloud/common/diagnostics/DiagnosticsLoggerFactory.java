/* Stand-in for the outside library com.vmware.vcloud.common.diagnostics (maker's diagnostics): DiagnosticsLoggerFactory. */
package com.vmware.vcloud.common.diagnostics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide registry of diagnostics loggers: one instance per (component, name).
 */
public final class DiagnosticsLoggerFactory {

    private static final DiagnosticsLoggerFactory INSTANCE = new DiagnosticsLoggerFactory();

    private final ConcurrentMap<String, DiagnosticsLogger> _loggers = new ConcurrentHashMap<String, DiagnosticsLogger>();

    private DiagnosticsLoggerFactory() {
    }

    public static DiagnosticsLoggerFactory getInstance() {
        return INSTANCE;
    }

    public DiagnosticsLogger getLogger(ComponentType type, String name) {
        return _loggers.computeIfAbsent(type + "/" + name, DiagnosticsLogger::new);
    }
}
