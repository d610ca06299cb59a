// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** Null-safe comparison of arbitrary values. */
public final class CompareTool
{
    private CompareTool()
    {
    }

    /** Nulls first, Comparables by compareTo, anything else by its string form. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> int compare(T a, T b)
    {
        if (a == null || b == null)
        {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        if (a instanceof Comparable)
        {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
