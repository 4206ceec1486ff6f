/* Stand-in for the outside library com.vmware.vcloud.logging (maker's logging facade): Logger, backed by log4j 1.2. */
package com.vmware.vcloud.logging;

import java.text.MessageFormat;

import org.apache.log4j.Level;

/**
 * Logging facade over a log4j 1.2 logger (so the log4j NDC is kept).
 * <p>
 * The message is a {@link MessageFormat} pattern, formatted only when arguments are given; a
 * message without arguments is logged as it is. A pattern MessageFormat refuses is logged raw.
 * A Throwable is attached when passed first, or when it is the last argument and no placeholder
 * of the pattern uses it. Nothing is formatted when the level is disabled.
 */
public class Logger {

    private static final String FQCN = Logger.class.getName();

    private final org.apache.log4j.Logger _delegate;

    public Logger(String name) {
        _delegate = org.apache.log4j.Logger.getLogger(name);
    }

    public boolean isTraceEnabled() {
        return _delegate.isTraceEnabled();
    }

    public void trace(String message, Object... args) {
        log(Level.TRACE, null, message, args);
    }

    public void trace(Throwable t, String message, Object... args) {
        log(Level.TRACE, t, message, args);
    }

    public void debug(String message, Object... args) {
        log(Level.DEBUG, null, message, args);
    }

    public void debug(Throwable t, String message, Object... args) {
        log(Level.DEBUG, t, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, null, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARN, null, message, args);
    }

    public void warn(Throwable t, String message, Object... args) {
        log(Level.WARN, t, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.ERROR, null, message, args);
    }

    public void error(Throwable t, String message, Object... args) {
        log(Level.ERROR, t, message, args);
    }

    public void fatal(String message, Object... args) {
        log(Level.FATAL, null, message, args);
    }

    private void log(Level level, Throwable t, String message, Object[] args) {
        if (!_delegate.isEnabledFor(level)) {
            return;
        }
        String text = message;
        if (args != null && args.length > 0) {
            Object last = args[args.length - 1];
            // A trailing Throwable that no placeholder refers to is the exception of the entry.
            boolean unused;
            try {
                MessageFormat format = new MessageFormat(String.valueOf(message));
                unused = format.getFormatsByArgumentIndex().length < args.length;
                text = format.format(args);
            } catch (IllegalArgumentException e) {
                unused = true; // the raw message is logged, it uses no argument
            }
            if (t == null && unused && last instanceof Throwable) {
                t = (Throwable) last;
            }
        }
        _delegate.log(FQCN, level, text, t);
    }
}
