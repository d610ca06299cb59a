// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.io.IOException;
import java.io.InputStream;

/** Stream helpers. */
public final class StreamTool
{
    private StreamTool()
    {
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readIntoBytes(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }
}
