// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** String helpers. */
public final class StringTool
{
    private StringTool()
    {
    }

    /** The text repeated count times. */
    public static String repeat(String text, int count)
    {
        return text.repeat(Math.max(count, 0));
    }

    /** The character repeated count times. */
    public static String repeat(char c, int count)
    {
        return repeat(String.valueOf(c), count);
    }

    /** The text without one pair of enclosing double quotes, if it has them. */
    public static String unquote(String text)
    {
        return (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
            ? text.substring(1, text.length() - 1) : text;
    }

    /** The first index of part in text, optionally ignoring case, or -1. */
    public static int indexOf(String text, String part, boolean ignoreCase)
    {
        return ignoreCase ? text.toLowerCase(java.util.Locale.ROOT).indexOf(part.toLowerCase(java.util.Locale.ROOT)) : text.indexOf(part);
    }
}
