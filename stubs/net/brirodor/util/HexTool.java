// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.HexFormat;

/** Hexadecimal text of bytes. */
public final class HexTool
{
    private HexTool()
    {
    }

    /** Two lower-case hex digits a byte, no separators. */
    public static String encode(byte[] bytes)
    {
        return HexFormat.of().formatHex(bytes);
    }
}
