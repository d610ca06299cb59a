// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** Argument checks that hand the checked value back. */
public final class ArgumentTool
{
    private ArgumentTool()
    {
    }

    /** Returns the value; throws IllegalArgumentException when it is null. */
    public static <T> T nonNullArgument(T value)
    {
        return nonNullArgument(value, "argument");
    }

    /** Returns the value; throws IllegalArgumentException naming the argument when it is null. */
    public static <T> T nonNullArgument(T value, String name)
    {
        if (value == null)
        {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    /** Returns the value; throws IllegalArgumentException naming the argument when it is negative. */
    public static int nonNegativeValue(int value, String name)
    {
        if (value < 0)
        {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
        return value;
    }

    /** Returns the text unchanged, or null when it is null, empty or only whitespace. */
    public static String nonEmptyWhenTrimmedOrNull(String text)
    {
        return (text == null || text.trim().isEmpty()) ? null : text;
    }
}
