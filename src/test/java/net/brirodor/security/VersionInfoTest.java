/*
 * Runs the main methods of the API's VersionInfo and of the GUI's VersionInfo with no arguments.
 * It checks that each prints a version line naming its author and country, the version number and
 * the alpha marker.
 */
package net.brirodor.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class VersionInfoTest
{
    /**
     * Swaps standard output for a buffer while main runs. The finally block puts the old stream
     * back even if main throws, so later tests still print to the console. The PrintStream is made
     * with autoflush true so that printed lines reach the buffer.
     */
    private static String printed(Consumer<String[]> main)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            main.accept(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void apiMainPrintsItsVersionLine()
    {
        String line = printed(VersionInfo::main);
        assertTrue(line.contains("Jane Example (private), Exampleland"), line);
        assertTrue(line.contains("0.19.784") && line.contains("alpha"), line);
    }

    @Test
    void guiMainPrintsItsVersionLine()
    {
        String line = printed(net.brirodor.security.gui.VersionInfo::main);
        assertTrue(line.contains("Jane Doe (private), Switzerland"), line);
        assertTrue(line.contains("0.19.784") && line.contains("alpha"), line);
    }
}
