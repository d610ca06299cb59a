// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.Base64;

/** Base64 output in PEM form. */
public final class Base64Tool
{
    private Base64Tool()
    {
    }

    /** The PEM text: BEGIN line, Base64 lines of the given width, END line, each ended by newline. */
    public static String formatPEM(byte[] binary, String type, int lineLength, String newline)
    {
        String base64 = Base64.getEncoder().encodeToString(binary);
        StringBuilder result = new StringBuilder("-----BEGIN ").append(type).append("-----").append(newline);
        for (int i = 0; i < base64.length(); i += lineLength)
        {
            result.append(base64, i, Math.min(base64.length(), i + lineLength)).append(newline);
        }
        return result.append("-----END ").append(type).append("-----").append(newline).toString();
    }
}
