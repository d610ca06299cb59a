// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.logging.Level;

/** A logger that hands on to java.util.logging (debug = FINE, info = INFO, warn = WARNING). */
public final class Logger
{
    private final java.util.logging.Logger target;

    private Logger(java.util.logging.Logger target)
    {
        this.target = target;
    }

    /** The logger named after the class. */
    public static Logger getLogger(Class<?> cls)
    {
        return new Logger(java.util.logging.Logger.getLogger(cls.getName()));
    }

    public boolean isDebugEnabled()
    {
        return target.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled()
    {
        return target.isLoggable(Level.INFO);
    }

    public void debug(Object message)
    {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable t)
    {
        log(Level.FINE, message, t);
    }

    public void info(Object message)
    {
        log(Level.INFO, message, null);
    }

    public void info(Object message, Throwable t)
    {
        log(Level.INFO, message, t);
    }

    public void warn(Object message)
    {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable t)
    {
        log(Level.WARNING, message, t);
    }

    private void log(Level level, Object message, Throwable t)
    {
        if (target.isLoggable(level))
        {
            target.log(level, String.valueOf(message), t);
        }
    }
}
