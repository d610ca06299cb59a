// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of strings. */
public final class StringList
{
    private final List<String> items = new ArrayList<>();

    public void add(String item)
    {
        items.add(item);
    }

    /** The strings in order. */
    public Iterable<String> getIterable()
    {
        return items;
    }
}
