// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** A LinkedHashMap (insertion order) that can be handed out as a ReadOnlyMap; it iterates its values. */
public class ShieldableLinkedHashMap<K, V> extends LinkedHashMap<K, V> implements ReadOnlyMap<K, V>
{
    private static final long serialVersionUID = 1L;

    @Override
    public Iterator<V> iterator()
    {
        return values().iterator();
    }
}
