// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** The lines of a text, read in full at construction (line ends removed). */
public final class TextFileData
{
    private final StringList lines = new StringList();

    public TextFileData(Reader reader) throws IOException
    {
        BufferedReader in = new BufferedReader(reader);
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            lines.add(line);
        }
    }

    /** The lines themselves, not a copy. */
    public StringList refLines()
    {
        return lines;
    }
}
