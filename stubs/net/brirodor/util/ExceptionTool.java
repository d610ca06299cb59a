// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Texts of exceptions. */
public final class ExceptionTool
{
    private ExceptionTool()
    {
    }

    /** The exception's message, or its class name when it has none. */
    public static String getMessageOf(Throwable t)
    {
        String message = t.getLocalizedMessage();
        return (message == null || message.isEmpty()) ? t.getClass().getName() : message;
    }

    /** The full stack trace, causes included. */
    public static String getStackTraceOf(Throwable t)
    {
        return getStackTraceOf(t, true);
    }

    /** The stack trace; the chain of causes only when withCauses is set. */
    public static String getStackTraceOf(Throwable t, boolean withCauses)
    {
        StringWriter out = new StringWriter();
        if (withCauses)
        {
            t.printStackTrace(new PrintWriter(out, true));
            return out.toString();
        }
        out.append(t.toString()).append(System.lineSeparator());
        for (StackTraceElement e : t.getStackTrace())
        {
            out.append("\tat ").append(String.valueOf(e)).append(System.lineSeparator());
        }
        return out.toString();
    }
}
