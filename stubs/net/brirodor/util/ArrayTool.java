// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** Searches in byte arrays. */
public final class ArrayTool
{
    private ArrayTool()
    {
    }

    /** The first index at or after start where pattern occurs in data, or -1. */
    public static int indexOf(byte[] data, byte[] pattern, int start)
    {
        for (int i = Math.max(start, 0); i <= data.length - pattern.length; i++)
        {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
            {
                j++;
            }
            if (j == pattern.length)
            {
                return i;
            }
        }
        return -1;
    }
}
