// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** A regular expression that cannot be compiled. */
public class RegularExpressionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RegularExpressionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
