// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** An object whose state can be set from another object of its type. */
public interface Assignable<T>
{
    /** Copies the state of the source into this object. */
    void assign(T source);
}
