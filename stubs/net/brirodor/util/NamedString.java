// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.ArrayList;
import java.util.List;

/** A name with a value, as in "name=value" lists. */
public final class NamedString
{
    private final String name;
    private final String value;

    public NamedString(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Splits the text at each separator outside double quotes, then each part at its first
     * assignment outside double quotes; names and values are trimmed (a part without one has value "").
     */
    public static NamedString[] parse(String text, String separator, String assignment)
    {
        List<NamedString> result = new ArrayList<>();
        for (String part : split(text, separator, -1))
        {
            List<String> pair = split(part, assignment, 2);
            result.add(new NamedString(pair.get(0).trim(), pair.size() > 1 ? pair.get(1).trim() : ""));
        }
        return result.toArray(new NamedString[0]);
    }

    /** Splits at separators outside double quotes, into at most limit parts (limit < 0: no limit). */
    private static List<String> split(String text, String separator, int limit)
    {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '"')
            {
                quoted = !quoted;
            }
            else if (!quoted && parts.size() + 1 != limit && text.startsWith(separator, i))
            {
                parts.add(text.substring(start, i));
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
