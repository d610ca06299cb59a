// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** Bit flag tests. */
public final class FlagTool
{
    private FlagTool()
    {
    }

    /** True if all bits of flag are set in flags. */
    public static boolean isSet(int flags, int flag)
    {
        return (flags & flag) == flag;
    }
}
