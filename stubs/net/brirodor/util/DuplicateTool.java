// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** Checks the result of a duplicate() implementation. */
public final class DuplicateTool
{
    private DuplicateTool()
    {
    }

    /** Returns the duplicate; throws IllegalStateException unless it is a distinct object of the original's class. */
    public static <T> T checkDuplicated(T original, T duplicate)
    {
        if (duplicate == null || duplicate == original || duplicate.getClass() != original.getClass())
        {
            throw new IllegalStateException("bad duplicate of " + original.getClass().getName());
        }
        return duplicate;
    }
}
