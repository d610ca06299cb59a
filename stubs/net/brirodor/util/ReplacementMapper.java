// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named variables whose values may refer to other variables or system properties as ${name};
 * unresolved references stay as written.
 */
public class ReplacementMapper
{
    private final Map<String, String> variables = new HashMap<>();

    public boolean containsVariable(String name)
    {
        return variables.containsKey(name);
    }

    /** The raw value, or null. */
    public String getVariable(String name)
    {
        return variables.get(name);
    }

    public void setVariable(String name, String value)
    {
        variables.put(name, value);
    }

    /** The expanded value of the variable, or of the default when it is missing. */
    public String expandVariable(String name, String defaultValue)
    {
        return expandVariable(name, defaultValue, false);
    }

    /** As {@link #expandVariable(String, String)}; with store set, a missing variable is set to the default. */
    public String expandVariable(String name, String defaultValue, boolean store)
    {
        String value = variables.get(name);
        if (value == null)
        {
            value = defaultValue;
            if (store)
            {
                variables.put(name, defaultValue);
            }
        }
        return expand(value);
    }

    /** Replaces each ${name} by the variable's raw value, else the system property. */
    private String expand(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int pos = 0;
        for (int start = text.indexOf("${"); start >= 0; start = text.indexOf("${", pos))
        {
            int end = text.indexOf('}', start + 2);
            if (end < 0)
            {
                break;
            }
            String key = text.substring(start + 2, end);
            String value = variables.containsKey(key) ? variables.get(key) : System.getProperty(key);
            result.append(text, pos, start).append(value != null ? value : text.substring(start, end + 1));
            pos = end + 1;
        }
        return result.append(text.substring(pos)).toString();
    }
}
