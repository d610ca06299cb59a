// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** A map that can only be read; iterating it gives its values. */
public interface ReadOnlyMap<K, V> extends Iterable<V>
{
    V get(Object key);

    boolean containsKey(Object key);

    int size();
}
