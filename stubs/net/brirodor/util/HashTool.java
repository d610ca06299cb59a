// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.Arrays;

/** Null-safe hash codes; arrays are hashed by content. */
public final class HashTool
{
    private HashTool()
    {
    }

    /** The hash code of the value: 0 for null, content-based for arrays. */
    public static int compute(Object value)
    {
        // deepHashCode of a one-element array is 31 + the element's (content-based) hash
        return Arrays.deepHashCode(new Object[] { value }) - 31;
    }

    /** Combines hash codes in order. */
    public static int combine(int... hashes)
    {
        return Arrays.hashCode(hashes);
    }
}
