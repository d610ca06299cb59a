// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** An object that can make an independent copy of itself. */
public interface Duplicatable<T>
{
    /** Returns an independent copy of this object. */
    T duplicate();
}
