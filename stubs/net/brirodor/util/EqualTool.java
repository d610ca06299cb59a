// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.Objects;

/** Null-safe equality; arrays are compared by content. */
public final class EqualTool
{
    private EqualTool()
    {
    }

    /** True if both are null, or equal, or arrays of equal content. */
    public static boolean equals(Object a, Object b)
    {
        return Objects.deepEquals(a, b);
    }
}
