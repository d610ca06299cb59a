// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** Two values of the same type. */
public final class PairOf<T>
{
    private final T first;
    private final T second;

    public PairOf(T first, T second)
    {
        this.first = first;
        this.second = second;
    }

    public T getFirst()
    {
        return first;
    }

    public T getSecond()
    {
        return second;
    }
}
