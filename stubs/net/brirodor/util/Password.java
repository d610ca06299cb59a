// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** A password held as characters; it keeps its own copy. */
public final class Password implements Duplicatable<Password>
{
    private final char[] chars;

    public Password(char[] chars)
    {
        this.chars = chars.clone();
    }

    /** True if the password has no characters. */
    public boolean isEmpty()
    {
        return chars.length == 0;
    }

    /** A copy of the characters. */
    public char[] getPassword()
    {
        return chars.clone();
    }

    @Override
    public Password duplicate()
    {
        return new Password(chars);
    }
}
